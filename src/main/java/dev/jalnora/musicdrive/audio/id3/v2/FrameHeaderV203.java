/*
 * Frame header for ID3v2.3: a 4-character identifier, a 4-byte big-endian size using all 8 bits
 * per byte, and 2 flag bytes, ten bytes in all. Parsing sits in the overridable generate method
 * called from the byte-array constructor, so FrameHeaderV204 changes only how the size is decoded
 * and encoded. getRawData rebuilds the layout with zeroed flags.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

import java.io.UnsupportedEncodingException;

public class FrameHeaderV203 implements FrameHeaderV2 {
	public static final String TAG_ID_ALBUM_ARTIST	= "TPE2";
	public static final String TAG_ID_GENRE			= "TCON";
	public static final String TAG_ID_PLAIN_LYRIC	= "USLT";
	public static final String TAG_ID_SYNC_LYRIC	= "SYLT";
	public static final String TAG_ID_ALBUM_IMAGE	= "APIC";
	public static final String TAG_ID_TITLE			= "TIT2";
	public static final String TAG_ID_ARTIST		= "TPE1";
	public static final String TAG_ID_ALBUM			= "TALB";
	public static final String TAG_ID_TRACK			= "TRCK";
	public static final String TAG_ID_DURATION		= "TLEN";
	public static final String TAG_ID_CUSTOM_TEXT	= "TXXX";
	public static final int FRAMEHEADER_SIZE	= 10;
	/**
	 * Protected so FrameHeaderV204's generate and getRawData can set and read these fields.
	 */
	protected String identifier;
	protected int bodySize;
	/**
	 * The two flag bytes as read; the value constructor starts them at zero.
	 */
	protected byte[] flag;

	public FrameHeaderV203(String identifier, int bodySize) {
		this.identifier = identifier;
		this.bodySize = bodySize;
		this.flag = new byte[2];
	}

	public FrameHeaderV203(byte[] rawData) {
		// Calls generate, which a subclass may override; the override runs before the subclass
		// constructor's own body.
		generate(rawData);
	}

	/**
	 * rawData needs at least ten bytes: identifier at 0-3, size at 4-7, flags at 8-9.
	 */
	protected void generate(byte[] rawData) {
		int i = 0;
		
		byte[] idTmp = new byte[4];

		for (i = 0; i < idTmp.length; i++) {
			idTmp[i] = rawData[i];
		}
		try {
			this.identifier = new String(idTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		this.bodySize = 0;

		// E.g. size bytes 00 00 01 00 give 256; a first byte of 0x80 or more makes the int
		// negative.
		for (i = 0; i < 4; i++) {
			this.bodySize <<= 8;
			this.bodySize |= rawData[(i + 4)] & 0xFF;
		}

		this.flag = new byte[2];

		for (i = 0; i < 2; i++) {
			this.flag[i] = rawData[(i + 8)];
		}
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public int getHeaderSize() {
		return FRAMEHEADER_SIZE;
	}

	public int getBodySize() {
		return this.bodySize;
	}

	public byte[] getRawData() {
		byte[] data = new byte[FRAMEHEADER_SIZE];
		int i = 0;
		
		// getBytes uses the platform default charset; fewer than four bytes yields null, more are
		// cut to four.
		byte[] idTmp = this.identifier.getBytes();

		if (idTmp.length < 4) {
			return null;
		}
		
		for (i = 0; i < 4; i++) {
			data[i] = idTmp[i];
		}

		// ID3v2.3 frame sizes use all 8 bits of each byte (ID3v2.4 uses only 7).
		int tmp = this.bodySize;
		// Lowest byte goes to index 7, then each shift moves the next byte into 6, 5 and 4; e.g.
		// 256 gives 00 00 01 00.
		data[7] = (byte)(tmp & 0xFF);

		for (i = 6; i > 3; i--) {
			tmp >>= 8;
			data[i] = (byte)(tmp & 0xFF);
		}
        
		// Flags are written as zero whatever was parsed.
		data[8] = 0;
		data[9] = 0;

		return data;
	}

	public String getTagIdTitle() {
		return TAG_ID_TITLE;
	}

	public String getTagIdArtist() {
		return TAG_ID_ARTIST;
	}

	public String getTagIdAlbum() {
		return TAG_ID_ALBUM;
	}

	public String getTagIdAlbumArtist() {
		return TAG_ID_ALBUM_ARTIST;
	}

	public String getTagIdAlbumArt() {
		return TAG_ID_ALBUM_IMAGE;
	}

	public String getTagIdGenre() {
		return TAG_ID_GENRE;
	}
	
	public String getTagIdDuration() {
		return TAG_ID_DURATION;
	}

	public String getTagIdSyncLyric() {
		return TAG_ID_SYNC_LYRIC;
	}

	public String getTagIdPlainLyric() {
		return TAG_ID_PLAIN_LYRIC;
	}

	public String getTagIdTrack() {
		return TAG_ID_TRACK;
	}

	public String getTagCustomText() {
		return TAG_ID_CUSTOM_TEXT;
	}
}
