/*
 * Accessors for the common tag fields; the text and track getters take the encoding used to decode
 * frame bytes.
 */
package dev.jalnora.musicdrive.audio.id3;

public interface Id3 {
	public String getTitle(String encoding);
	public String getAlbum(String encoding);
	public String getArtist(String encoding);
	public String getAlbumArtist(String encoding);
	public int getTrack(String encoding);
	public byte[] getAlbumArt();
}
