package dev.jalnora.musicdrive.audio.id3.v2;

import dev.jalnora.musicdrive.audio.id3.Frame;
import dev.jalnora.musicdrive.audio.id3.Id3Exception;

import java.io.UnsupportedEncodingException;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * One ID3v2 frame: its header plus the body bytes that follow it.
 */
public class FrameV2 implements Frame {
	private FrameHeaderV2 mHeader;
	private byte[] mBody;
	private String mEncoding;
	
	public FrameV2(FrameHeaderV2 header, byte[] body) {
		mHeader = header;
        mBody = body;
	}

	/**
	 * A non-null defaultEncoding replaces the frame's encoding byte; a charset detected in
	 * bytesToString still takes precedence.
	 */
	public String asText(String defaultEncoding) throws Id3Exception {
		this.mEncoding = defaultEncoding;

		byte[] data = asRawText();

		return bytesToString(data, this.mEncoding);
	}

	/**
	 * Returns a text frame body without its leading encoding byte, and for TXXX also without the
	 * description and its terminating zeros. Identifiers not starting with 'T' throw.
	 */
	public byte[] asRawText() throws Id3Exception {
		int i = 0;

		String id = this.mHeader.getIdentifier();
		if (id.charAt(0) != 'T') {
			throw new Id3Exception(id + " is not a text information frame.");
		}

		if (this.mEncoding == null) {
			this.mEncoding = getEncoding(this.mBody[i]);
		}
		i++;

		if (mHeader.getTagCustomText().equals(id)) {// User-defined text info frame(TXXX)
			i = Math.min(skipString(i), this.mBody.length);
		}

		byte[] data = new byte[this.mBody.length - i];
		System.arraycopy(this.mBody, i, data, 0, data.length);
		return data;
	}

	public String asLyric(String defaultEncoding) throws Id3Exception {
		String lyric = null;
	    this.mEncoding = defaultEncoding;

	    String id = this.mHeader.getIdentifier();
	    
	    if (this.mBody == null || this.mBody.length == 0) {
	      throw new Id3Exception("Error's occured during parsing frame " + id);
	    }

	    if (id.equals(mHeader.getTagIdSyncLyric())) {
	      lyric = getSyncLyric();
	    } else if (id.equals(mHeader.getTagIdPlainLyric())) {
	      lyric = getPlainLyric();
	    } else {
	      throw new Id3Exception(id + " is not a lyric frame.");
	    }
	    return lyric;
	}

	/**
	 * Skips the encoding byte, the image format (APIC: a zero-terminated MIME type, PIC: 3 fixed
	 * bytes), the picture-type byte, then the zero-terminated description; the rest is image data.
	 */
	public byte[] asImage() throws Id3Exception {
		int i = 0;

		String id = this.mHeader.getIdentifier();
		if (!mHeader.getTagIdAlbumArt().equals(id)) {
			throw new Id3Exception(id + " is not a image frame.");
		}
		i++;

		if (id.equals("APIC")) {
			while ((i < this.mBody.length) && (this.mBody[i] != 0)) {
				i++;
			}
			i++;
		} else {
			i += 3;
		}

		i++;

		i = skipString(i);

		// The fixed skips can move i past the end of a short body.
		if (this.mBody.length < i) {
			throw new Id3Exception("Error's occured during parsing frame " + id);
		}

		byte[] data = new byte[this.mBody.length - i];
		System.arraycopy(this.mBody, i, data, 0, data.length);
		return data;
	}

	/**
	 * E.g. 83456 ms gives "01:23.45": minutes, seconds, then hundredths.
	 */
	private final String time2String(int totalMsec) {
		int min = totalMsec / 60000;
		int sec = totalMsec % 60000 / 1000;
		int msec = totalMsec % 1000;
		return String.format("%02d:%02d.%02d", min, sec, msec / 10);
	}

	/**
	 * Maps the ID3v2 text encoding byte to a charset name; unknown values give null.
	 */
	private final static String getEncoding(byte encodingByte) {
		switch (encodingByte) {
		case 0:
			return "ISO-8859-1";
		case 3:
			return "UTF-8";
		case 1:
			return "UTF-16LE";
		case 2:
			return "UTF-16BE";
		}
		return null;
	}

	private String bytesToString(byte[] data, String defaultEncoding) {
		String encoding = null;

		// Only data over 4 bytes goes through charset detection; shorter data uses
		// defaultEncoding.
		if (data.length > 4) {
			UniversalDetector detector = new UniversalDetector(null);

			int i = 0;
			
			// Feeds the same bytes repeatedly until at least 32 have been passed, e.g. 10 bytes
			// are fed 4 times.
			while (i < 32) {
				detector.handleData(data, 0, data.length);
				i += data.length;
			}
			detector.dataEnd();

			encoding = detector.getDetectedCharset();
		}

		if (encoding == null) {
			encoding = defaultEncoding;
		}

		// A leading byte order mark is skipped so it does not appear in the text.
		int offsetBOM = getBomLength(data);

		String str = null;
		try {
			str = new String(data, offsetBOM, data.length - offsetBOM, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default.
			str = new String(data);
		}
		return str;
	}

	/**
	 * Body layout: encoding byte, 3-byte language, timestamp format and content type bytes, the
	 * descriptor, then text/timestamp pairs. Output is one "[mm:ss.xx]text" line per pair.
	 */
	private String getSyncLyric() {
		byte encoding = this.mBody[0];
		if (this.mEncoding == null) {
			this.mEncoding = getEncoding(encoding);
		}

		int i = 6;

        // Skip the content descriptor up to and including its terminator.
        i = skipString(i);

        StringBuilder lyric = new StringBuilder();

        while (i < this.mBody.length) {
            int begin = i;

            i = skipString(i);

            // end is the last byte before the terminator, e.g. text at 10-12 with a zero at 13
            // gives i = 14 and end = 12 (a UTF-16 terminator at 13-14 gives i = 15).
            int end = i - (isWide(encoding) ? 3 : 2);

            // A trailing text without its 4-byte timestamp is dropped.
            if (i + 4 > this.mBody.length) {
                break;
            }

            // 32-bit big-endian timestamp in milliseconds
            int ms = 0;
            ms |= (this.mBody[i++] & 0xFF) << 24;
            ms |= (this.mBody[i++] & 0xFF) << 16;
            ms |= (this.mBody[i++] & 0xFF) << 8;
            ms |= this.mBody[i++] & 0xFF;

            byte[] strBuf = new byte[end - begin + 1];
            System.arraycopy(this.mBody, begin, strBuf, 0, strBuf.length);

            lyric.append("[" + time2String(ms) + "]" + bytesToString(strBuf, this.mEncoding) + "\n");
        }

        return lyric.toString();
      }

	/**
	 * Body layout: encoding byte, 3-byte language, the zero-terminated descriptor, then the lyric
	 * text.
	 */
	private String getPlainLyric() {
		byte encoding = this.mBody[0];
		if (this.mEncoding == null) {
			this.mEncoding = getEncoding(encoding);
		}

		int i = skipString(4);

		// Keeps the copy length non-negative when an unterminated descriptor passes the end.
		if (i > this.mBody.length) {
			i = this.mBody.length;
		}

		byte[] data = new byte[this.mBody.length - i];
		System.arraycopy(this.mBody, i, data, 0, data.length);
		return bytesToString(data, this.mEncoding);
	}

	/**
	 * Encoding bytes 1 and 2 are UTF-16, whose characters and terminator take two bytes.
	 */
	private static boolean isWide(byte encoding) {
		return encoding == 1 || encoding == 2;
	}

	/**
	 * Returns the index just past the terminator of the string that starts at i: one zero byte, or
	 * two at an even distance from i when the frame's encoding is UTF-16. Past the end when there
	 * is none.
	 */
	private int skipString(int i) {
		int width = isWide(this.mBody[0]) ? 2 : 1;
		while ((i + width <= this.mBody.length) && (this.mBody[i] != 0 || this.mBody[i + width - 1] != 0)) {
			i += width;
		}
		return i + width;
	}

	/**
	 * Counts consecutive byte order marks at the start: FF FE (4 bytes when followed by 00 00), FE
	 * FF, EF BB BF and 00 00 FE FF. If a check reads past the end, the count stops at the bytes
	 * matched so far.
	 */
	private int getBomLength(byte[] data) {
		int i = 0;
		try {
			while (i < data.length) {
				if ((data[i] == -1) && (data[(i + 1)] == -2)) {
					if ((data[(i + 2)] == 0) && (data[(i + 3)] == 0)) {
						i += 2;
					}
					i += 2;
				} else if ((data[i] == -2) && (data[(i + 1)] == -1)) {
					i += 2;
				} else if ((data[i] == -17) && (data[(i + 1)] == -69) && (data[(i + 2)] == -65)) {
					i += 3;
				} else if ((data[i] == 0) && (data[(i + 1)] == 0) && (data[(i + 2)] == -2) && (data[(i + 3)] == -1)) {
					i += 4;
				} else {
					return i;
				}
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return i;
	}
}
