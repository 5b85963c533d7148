/*
 * ID3v2.4 frame header: the same ten-byte layout as version 2.3, but the size uses only the low 7
 * bits of each byte, so only generate and getRawData differ.
 */
package dev.jalnora.musicdrive.audio.id3.v2;

import java.io.UnsupportedEncodingException;

public class FrameHeaderV204 extends FrameHeaderV203 {
	public FrameHeaderV204(String identifier, int bodySize) {
		super(identifier, bodySize);
	}

	public FrameHeaderV204(byte[] rawData) {
		super(rawData);
	}

	protected void generate(byte[] rawData) {
		int i = 0;

		byte[] idTmp = new byte[4];
		for (i = 0; i < idTmp.length; i++) {
			idTmp[i] = rawData[i];
		}

		try {
			this.identifier = new String(idTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		this.bodySize = 0;
		// E.g. bytes 00 00 02 01 give (2<<7)|1 = 257; masking each byte's top bit limits the size
		// to 28 bits.
		for (i = 0; i < 4; i++) {
			this.bodySize <<= 7;
			this.bodySize |= rawData[(i + 4)] & 0x7F;
		}

		this.flag = new byte[2];
		for (i = 0; i < 2; i++) {
			this.flag[i] = rawData[(i + 8)];
		}
	}

	public byte[] getRawData() {
		byte[] data = new byte[getHeaderSize()];
		int i = 0;

		byte[] idTmp = this.identifier.getBytes();
		if (idTmp.length < 4) {
			return null;
		}

		for (i = 0; i < 4; i++) {
			data[i] = idTmp[i];
		}

		int tmp = this.bodySize;
		// Writes 7 bits per byte from index 7 down to 4; e.g. 257 gives 00 00 02 01, and bits
		// above 28 are dropped.
		data[7] = (byte) (tmp & 0x7F);
		
		for (i = 6; i > 3; i--) {
			tmp >>= 7;
			data[i] = (byte) (tmp & 0x7F);
		}

		data[8] = 0;
		data[9] = 0;

		return data;
	}
}
