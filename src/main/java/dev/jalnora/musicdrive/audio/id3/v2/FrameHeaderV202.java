/*
 * Frame header for ID3v2.2: a 3-character identifier followed by a 3-byte big-endian body size,
 * six bytes in all. It is built from parsed values or from raw bytes, and getRawData writes it
 * back in the same layout. The getTagId methods supply this revision's three-letter identifiers.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

import java.io.UnsupportedEncodingException;

public class FrameHeaderV202 implements FrameHeaderV2 {
	public static final String TAG_ID_ALBUM_ARTIST	= "TP2";
	public static final String TAG_ID_GENRE			= "TCO";
	public static final String TAG_ID_PLAIN_LYRIC	= "ULT";
	public static final String TAG_ID_SYNC_LYRIC	= "SLT";
	public static final String TAG_ID_ALBUM_IMAGE	= "PIC";
	public static final String TAG_ID_TITLE			= "TT2";
	public static final String TAG_ID_ARTIST		= "TP1";
	public static final String TAG_ID_ALBUM			= "TAL";
	public static final String TAG_ID_TRACK			= "TRK";
	public static final String TAG_ID_DURATION		= "TLE";
	public static final String TAG_ID_CUSTOM_TEXT	= "TXX";
	/**
	 * Three identifier bytes plus three size bytes.
	 */
	public static final int FRAMEHEADER_SIZE	= 6;
	
	private String identifier;
	private int bodySize;
	
	public FrameHeaderV202(String identifier, int bodySize) {
		this.identifier = identifier;
		this.bodySize = bodySize;
	}
	
	/**
	 * rawData must hold at least six bytes; only the first six are read.
	 */
	public FrameHeaderV202(byte[] rawData) {
		int i = 0;
		
		byte[] idTmp = new byte[3];

		for (i = 0; i < idTmp.length; i++) {
			idTmp[i] = rawData[i];
		}
		try {
			// UTF-8 is a charset every Java platform supports, so the catch is not reached in
			// practice.
			this.identifier = new String(idTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		this.bodySize = 0;

		// Builds a big-endian 24-bit size: bytes 00 01 02 give (1<<8)|2 = 258; the 0xFF mask stops
		// bytes above 0x7F from sign-extending.
		for (i = 0; i < 3; i++) {
			this.bodySize <<= 8;
			this.bodySize |= rawData[(i + 3)] & 0xFF;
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
		
		// getBytes uses the platform default charset; an identifier under three bytes yields null,
		// a longer one is cut to three.
		byte[] idTmp = this.identifier.getBytes();

		if (idTmp.length < 3) {
			return null;
		}
		
		for (i = 0; i < 3; i++) {
			data[i] = idTmp[i];
		}

		int tmp = this.bodySize;
		// Fills the size bytes from index 5 backwards and drops bits above 24; e.g. 258 writes 00
		// 01 02 at indices 3 to 5.
		for (i = data.length - 1; i > 2; i--) {
			data[i] = ((byte) (tmp & 0xFF));
			tmp >>= 8;
		}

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
