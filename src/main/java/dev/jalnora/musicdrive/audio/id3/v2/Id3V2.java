/*
 * Splits an ID3v2 tag body into frames and answers the tag lookups used by the rest of the app.
 * The constructor runs generate, which steps through the body header by header and files each
 * FrameV2 under its identifier. The getters then take the first frame for a version-dependent key
 * and decode it. Every lookup catches a missing frame and a decode error and returns null, or 0
 * for numbers, instead of throwing.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

import dev.jalnora.musicdrive.audio.id3.Id3;
import dev.jalnora.musicdrive.audio.id3.Id3Exception;

import java.util.ArrayList;
import java.util.HashMap;

public class Id3V2 implements Id3 {
  private HeaderV2 mHeader;
  private String mEncoding;
  private HashMap<String, ArrayList<FrameV2>> mFrames;

  public Id3V2(HeaderV2 header, byte[] data) {
    mHeader = header;
    mFrames = new HashMap<String, ArrayList<FrameV2>>();
    generate(data);
  }

  /**
   * The frame header class follows the tag's major version: 2 uses FrameHeaderV202, 4 uses
   * FrameHeaderV204, and any other value falls back to FrameHeaderV203.
   */
  private FrameHeaderV2 newId3V2Header(byte[] header) {
    int version = mHeader.getVersion();
    return ( version == 2 ? new FrameHeaderV202(header)
            : (version == 4 ? new FrameHeaderV204(header)
            : new FrameHeaderV203(header) ) );
  }

  public void generate(byte[] data) {
    // One buffer is reused for every frame header. Version 2 tags use the 2.2 header length, and
    // all other versions use the 2.3 length.
    byte[] header;
    if (mHeader.getVersion() == 2) {
      header = new byte[FrameHeaderV202.FRAMEHEADER_SIZE];
    } else {
      header = new byte[FrameHeaderV203.FRAMEHEADER_SIZE];
    }

    int i = 0;
    int tagSize = data.length;
    try {
      if (mHeader.hasExtendedHeader()) {
        // skip the extended header
        int exHeaderSize  = 0;
        // The extended header size at the start of the body is, in 2.3, a plain integer that
        // leaves out its own four bytes, and otherwise four 7-bit groups that count the whole
        // extended header, which is skipped.
        boolean plainSize = mHeader.getVersion() == 3;
        for(int j = 0; j < 4; j++) {
          exHeaderSize <<= plainSize ? 8 : 7;
          exHeaderSize |= (data[j] & (plainSize ? 0xFF : 0x7F));
        }
        // For example, 2.3 size bytes 00 00 00 06 move i to 6 + 4 = 10, and 2.4 bytes 00 00 00 0A
        // move it to 10 directly.
        i += exHeaderSize + (plainSize ? 4 : 0);
      }

      while(i < tagSize) {
        i += read(data, i, header);
        FrameHeaderV2 fh = newId3V2Header(header);

        String identifier = fh.getIdentifier();
        int bodySize = fh.getBodySize();
        // A size of zero or less, or one not below the whole body length, ends the parse, and
        // frames read so far are kept.
        if(bodySize <= 0 || bodySize >= tagSize) break;

        byte[] body = new byte[bodySize];
        i += read(data, i, body);

        FrameV2 frame = new FrameV2(fh, body);

        // Frames with the same identifier go into one list in the order they appear, so getFrame
        // sees the first one.
        ArrayList<FrameV2> frameArray = mFrames.get(identifier);
        if (frameArray == null) {
          frameArray = new ArrayList<FrameV2>();
          mFrames.put(identifier, frameArray);
        }
        frameArray.add(frame);
      }
    }
    catch (ArrayIndexOutOfBoundsException outOfBoundsException) {}
  }

  public HeaderV2 getHeader() { return mHeader; }
  public HashMap<String, ArrayList<FrameV2>> getFrames() { return mFrames; }

  private final int read(byte[] src, int i, byte[] dst) {
    System.arraycopy(src, i, dst, 0, dst.length);
    return dst.length;
  }

  @Override
  public String getTitle(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TT2" : "TIT2";
    String title;
    try {
      // The caller's encoding is used unless mEncoding holds a value. A missing frame surfaces
      // here as a NullPointerException and becomes null.
      title = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
    } catch (NullPointerException exp) {
      title = null;
    } catch (IndexOutOfBoundsException exp) {
      title = null;
    } catch (Id3Exception exp) {
      title = null;
    }
    return title;
  }

  @Override
  public String getAlbum(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TAL" : "TALB";
    String album;
    try {
      album = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
    } catch (NullPointerException exp) {
      album = null;
    } catch (Id3Exception exp) {
      album = null;
    }
    return album;
  }

  @Override
  public String getArtist(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TP1" : "TPE1";
    String artist;
    try {
      artist = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
    } catch (NullPointerException exp) {
      artist = null;
    } catch (Id3Exception exp) {
      artist = null;
    }
    return artist;
  }

  @Override
  public String getAlbumArtist(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TP2" : "TPE2";
    String artist;
    try {
      artist = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
    } catch (NullPointerException exp) {
      artist = null;
    } catch (Id3Exception exp) {
      artist = null;
    }
    return artist;
  }

  @Override
  public int getTrack(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TRK" : "TRCK";
    int track;
    try {
      String trackStr = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
      // A plain number such as "7" gives 7, while a "7/12" form fails parseInt and yields 0.
      track = Integer.parseInt(trackStr);
    } catch (NullPointerException exp) {
      track = 0;
    } catch (Id3Exception exp) {
      track = 0;
    } catch (NumberFormatException exp) {
      track = 0;
    }
    return track;
  }

  public int getDuration(final String encoding) {
    String key = (mHeader.getVersion() == 2) ? "TLE" : "TLEN";
    int duration;
    try {
      String durationStr = getFrame(key).asText(mEncoding != null ? mEncoding : encoding).trim();
      duration = Integer.parseInt(durationStr);
    } catch (NullPointerException exp) {
      duration = 0;
    } catch (Id3Exception exp) {
      duration = 0;
    } catch (NumberFormatException exp) {
      duration = 0;
    }
    return duration;
  }

  @Override
  public byte[] getAlbumArt() {
    String key = (mHeader.getVersion() == 2) ? "PIC" : "APIC";
    byte[] albumArt;
    try {
      albumArt = getFrame(key).asImage();
    } catch (NullPointerException exp) {
      albumArt = null;
    } catch (Id3Exception exp) {
      albumArt = null;
    }
    return albumArt;
  }

  /**
   * An absent identifier makes frameArray null, so get throws a NullPointerException that the
   * callers catch. An empty list yields null instead.
   */
  private FrameV2 getFrame(String frameName) throws NullPointerException {
    ArrayList<FrameV2> frameArray = mFrames.get(frameName);
    FrameV2 frame;
    try {
      frame = frameArray.get(0);
    }
    catch (IndexOutOfBoundsException e) {
      frame = null;
    }
    return frame;
  }
}
