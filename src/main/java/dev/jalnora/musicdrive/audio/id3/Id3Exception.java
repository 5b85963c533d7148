/*
 * Checked exception raised when tag bytes cannot be fetched, checked or parsed.
 */
package dev.jalnora.musicdrive.audio.id3;

public class Id3Exception extends Exception {
	private static final long serialVersionUID = 1L;
	public Id3Exception(String detailMessage) {
		super(detailMessage);
	}
}
