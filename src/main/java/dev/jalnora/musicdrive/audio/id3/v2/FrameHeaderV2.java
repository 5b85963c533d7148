/*
 * Common view of a version 2 frame header across tag revisions: identifier, sizes, re-encoded
 * bytes, and that revision's frame identifier for each known field, so code such as FrameV2 can
 * compare identifiers without knowing the revision.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

public abstract interface FrameHeaderV2 {
	public abstract String	getIdentifier();
	public abstract int		getHeaderSize();
	public abstract int		getBodySize();
	public abstract byte[]	getRawData();
	
	public abstract String	getTagIdTitle();
	public abstract String	getTagIdArtist();
	public abstract String	getTagIdAlbum();
	public abstract String	getTagIdAlbumArtist();
	public abstract String	getTagIdAlbumArt();
	public abstract String	getTagIdGenre();
	public abstract String	getTagIdSyncLyric();
	public abstract String	getTagIdPlainLyric();
	public abstract String	getTagIdDuration();
	public abstract String	getTagIdTrack();
	public abstract String	getTagCustomText();
}
