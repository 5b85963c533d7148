/*
 * Reads an MP3's ID3v2 tag over HTTP without downloading the audio. The constructor requests the
 * tag header by byte range, checks its version and body size, then requests exactly the body and
 * passes header and body to Id3V2. Both requests go through request, which accepts only a 206
 * Partial Content reply, and read, which fills a buffer of fixed size. The getters delegate to the
 * parsed tag, and the text and number getters turn a NullPointerException into null or 0.
 */
package dev.jalnora.musicdrive.audio.id3;

import dev.jalnora.musicdrive.audio.id3.v2.HeaderV2;
import dev.jalnora.musicdrive.audio.id3.v2.Id3V2;
import dev.jalnora.util.ByteUtils;
import dev.jalnora.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class Mp3File {
	/**
	 * Header size plus tag body size, which is the index of the first byte after the tag; e.g. a
	 * body size of 1000 gives 1010.
	 */
	private int mDataOffset;
	private Id3 mId3V2;
	
	public Mp3File(String url, HashMap<String, String> headers) throws Id3Exception {
		byte[] rawData = null;
		byte[] rawHeader = null;
		InputStream is = null;
		HeaderV2 header;
		try {
			// The caller's map is modified here and below, so it keeps the last Range value set.
			headers.put("Range", "bytes=0-9");
			is = request(url, headers);
			rawHeader = new byte[HeaderV2.ID3V2TAG_HEADER_SIZE];
			read(is, rawHeader);
			is.close();
			header = new HeaderV2(rawHeader);
			int version = header.getVersion();
			if (version != 2 && version != 3 && version != 4) {
				throw new Id3Exception("Can not find version - " + ByteUtils.toHexString(rawHeader));
			}
			int size = header.getBodySize();
			mDataOffset = HeaderV2.ID3V2TAG_HEADER_SIZE + size;
			if (size < 0) {
				throw new Id3Exception("Can not find size - " + ByteUtils.toHexString(rawHeader));
			} else if (size > 2097152) {
				throw new Id3Exception("Size is too large (" + size + ")" + ByteUtils.toHexString(rawHeader));
			}
			
			// The tag body follows the 10-byte header; the range end is inclusive.
			headers.put("Range", "bytes=" + HeaderV2.ID3V2TAG_HEADER_SIZE + "-" + (HeaderV2.ID3V2TAG_HEADER_SIZE + size - 1));
			is = request(url, headers);
			rawData = new byte[size];
			read(is, rawData);
			is.close();
		}
		catch (IOException e) {
			// is is still null when the first request throws; the NullPointerException from close
			// is swallowed by the inner catch.
			try {
				is.close();
			} catch(Exception ex) {
			}
			throw new Id3Exception("Can not read the stream ");
		}
		// Reached only when both reads succeeded, so header and rawData are both set.
		mId3V2 = new Id3V2(header, rawData);
	}

	public int getDataOffset() {
		return mDataOffset;
	}

	public Id3V2 getId3V2() {
		return (Id3V2) this.mId3V2;
	}

	/**
	 * Returns null instead of propagating a NullPointerException from the tag lookup; the next
	 * four getters do the same, returning 0 for numbers.
	 */
	public String getTitle(String defaultEncoding) {
		String r = null;
		try {
			r = this.mId3V2.getTitle(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	public String getAlbum(String defaultEncoding) {
		String r = null;
		try {
			r = this.mId3V2.getAlbum(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	public String getArtist(String defaultEncoding) {
		String r = null;
		try {
			r = this.mId3V2.getArtist(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	public String getAlbumArtist(String defaultEncoding) {
		String r = null;
		try {
			r = this.mId3V2.getAlbumArtist(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	public int getTrack(String defaultEncoding) {
		int r = 0;
		try {
			r = this.mId3V2.getTrack(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	public int getDuration(String defaultEncoding) {
		int r = 0;
		try {
			// Duration exists only on Id3V2, hence the cast; the constructor always stores an
			// Id3V2.
			r = ((Id3V2) mId3V2).getDuration(defaultEncoding);
		} catch (NullPointerException e) {
		}
		return r;
	}

	/**
	 * Unlike the other getters, any exception from the tag propagates to the caller.
	 */
	public byte[] getAlbumart() {
		return this.mId3V2.getAlbumArt();
	}

	private InputStream request(String uri, HashMap<String, String> headers)
			throws IOException {
		HttpResponse response = HttpUtils.requestGet(uri, headers, 60000);
		HttpEntity entity = response.getEntity();

		// Any other status, including 200 with the whole file when a server ignores Range, becomes
		// an IOException, which the constructor turns into Id3Exception.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
			throw new IOException();
		}

		return entity.getContent();
	}

	/**
	 * Copies stream data into readBuf until the stream ends; if it ends early the tail stays zero.
	 * Chunks are the buffer's own length up to 2048 bytes, else 1024, so a 10-byte header read
	 * uses a 10-byte chunk.
	 */
	private void read(InputStream is, byte[] readBuf) throws IOException {
		int len = readBuf.length;
		int start = 0;
		int bufSize = 1024;
		if (len <= 2048) {
			bufSize = len;
		}

		byte[] tmpBuf = new byte[bufSize];

		int readCnt;
		while ((readCnt = is.read(tmpBuf)) > -1) {
			// Clamps each copy to the space left; once the buffer is full cpLen is 0 and the loop
			// only drains the stream.
			int cpLen = Math.min(len - start, readCnt);
			System.arraycopy(tmpBuf, 0, readBuf, start, cpLen);
			start += cpLen;
		}
	}
}
