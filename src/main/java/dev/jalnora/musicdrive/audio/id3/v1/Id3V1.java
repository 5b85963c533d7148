/*
 * Implements Id3 for version 1 tags and records their fixed size; Mp3File does not use it.
 */
package dev.jalnora.musicdrive.audio.id3.v1;

import dev.jalnora.musicdrive.audio.id3.Id3;

/**
 * Every accessor returns null or 0; the constructor reads nothing from rawData.
 */
public class Id3V1
  implements Id3
{
  /**
   * Length of a version 1 tag in bytes.
   */
  public static final int TAG_SIZE = 128;

  public Id3V1(byte[] rawData)
  {
  }

  public String getTitle(String defaultEncoding)
  {
    return null;
  }

  public String getAlbum(String defaultEncoding)
  {
    return null;
  }

  public String getArtist(String defaultEncoding)
  {
    return null;
  }

  public String getAlbumArtist(String defaultEncoding)
  {
    return null;
  }

  public int getTrack(String defaultEncoding)
  {
    return 0;
  }

  public byte[] getAlbumArt()
  {
    return null;
  }
}
