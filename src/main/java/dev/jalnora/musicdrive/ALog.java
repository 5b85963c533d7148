/*
 * Writes to the Android log only when the app is built debuggable. Every method checks the cached
 * flag first, so in a release build all levels, errors included, print nothing.
 */
package dev.jalnora.musicdrive;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class ALog {
	private final static int UNKNOWN = 0;
	private final static int DEBUGGABLE = 1;
	private final static int NOT_DEBUGGABLE = 2;

	/**
	 * Starts as UNKNOWN and is set once, on first use. The first log call must therefore come
	 * after MusicDrive.onCreate has set the instance.
	 */
	private static int debuggable = UNKNOWN;

	public static int getDebuggable() {
		if(debuggable == UNKNOWN) {
			final Application app = MusicDrive.getInstance();
			ApplicationInfo info = app.getApplicationContext().getApplicationInfo();
			// Tests the FLAG_DEBUGGABLE bit of the application flags. The result is kept, so the
			// lookup runs once per process.
			debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE ? DEBUGGABLE : NOT_DEBUGGABLE;
		}
		return debuggable;
	}

	public static final void v(String TAG, String message) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.v(TAG, message);
		}
	}
	public static final void d(String TAG, String message) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.d(TAG, message);
		}
	}
	
	public static final void d(String TAG, String message, Throwable ex) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.d(TAG, message, ex);
		}
	}
	
	public static final void i(String TAG, String message) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.i(TAG, message);
		}
	}
	public static final void w(String TAG, String message) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.w(TAG, message);
		}
	}
	public static final void e(String TAG, String message) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.e(TAG, message);
		}
	}
	public static final void e(String TAG, String message, Throwable ex) {
		if(getDebuggable() == DEBUGGABLE) {
			Log.e(TAG, message, ex);
		}
	}
}
