/*
 * Parses and builds the ten-byte header of an ID3v2 tag. The byte-array constructor checks the
 * "ID3" mark and reads the major version, the flag byte and the body size, while the size
 * constructor and getRawData build a header for writing. The size is kept as four 7-bit groups,
 * high group first.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

import dev.jalnora.musicdrive.audio.id3.Header;
import dev.jalnora.musicdrive.audio.id3.Id3Exception;
import dev.jalnora.util.ByteUtils;

public class HeaderV2 implements Header {
  public static int ID3V2TAG_HEADER_SIZE = 10;

  public static final String ENCODING = "UTF-8";
  private byte flag;
  private int tagSize;
  private int version;

  public HeaderV2(int size) {
    version = 3;
    flag = 0x00;
    tagSize = size;
  }


  public HeaderV2(byte[] header) throws Id3Exception {
	if(header[0] != 'I' ||  header[1] != 'D' ||  header[2] != '3') {
		throw new Id3Exception("Can not find ID3 - " + ByteUtils.toHexString(header));
	}

	int i;

    version = header[3] & 0x0F;
    flag = header[5];

    tagSize = 0;
    // Each byte adds seven bits, so size bytes 00 00 02 01 give (2 << 7) | 1 = 257.
    for (i = 0; i < 4; i++) {
      tagSize <<= 7;
      tagSize |= (header[i + 6] & 0x7F);
    }
  }

  public int getVersion() {
    return version;
  }

  public byte getFlag() {
    return flag;
  }

  public int getBodySize() {
    return tagSize;
  }

  public boolean hasExtendedHeader() {
    byte mask = 0x40;
    return (flag & mask) == mask;
  }

  public byte[] getRawData() {
    byte[] bytes = new byte[ID3V2TAG_HEADER_SIZE];
    bytes[0] = 'I'; bytes[1] = 'D'; bytes[2] = '3'; // ID3
    bytes[3] = 3; // Version 3
    bytes[4] = 0; bytes[5] = 0; // flag is 0x00 yet

    // This reverses the constructor's loop: 257 is written as 01 in byte 9, then 02, 00 and 00 in
    // bytes 8 to 6.
    int tmp = tagSize;
    bytes[9] = (byte)(tmp & 0x7F);
    for (int i = 8; i > 5; i--) {
      tmp >>= 7;
      bytes[i] = (byte)(tmp & 0x7F);
    }
    return bytes;
  }

}
