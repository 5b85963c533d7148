/*
 * Contract for a tag frame that renders its body as a string in a given encoding.
 */
package dev.jalnora.musicdrive.audio.id3;

public interface Frame {
	public String asText(String encoding) throws Id3Exception;
}
