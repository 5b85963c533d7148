package dev.jalnora.musicdrive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
