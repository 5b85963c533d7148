/*
 * Read-only view of a tag header: its body size, raw bytes, flag byte and version.
 */
package dev.jalnora.musicdrive.audio.id3;

public interface Header {
	public int		getBodySize();
	public byte[]	getRawData();
	public byte		getFlag();
	public int		getVersion();
}
