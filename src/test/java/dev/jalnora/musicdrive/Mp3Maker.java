// Test helper: writes small fake MP3 files with ID3v2 tags and hand-made PNG pictures.
package dev.jalnora.musicdrive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Mp3Maker {
	private Mp3Maker() { }

	/**
	 * Builds an ID3v2 tag of version 2, 3 or 4. It writes one text frame for each non-null value,
	 * in the order title, artist, album artist, album, track and length, then an optional PNG
	 * picture frame. Version 2 uses three-letter frame ids and the later versions use four-letter
	 * ones.
	 */
	public static byte[] tag(int version, boolean utf16, String title, String artist, String albumArtist, String album, String track, String lengthMs, byte[] picture, int pictureType) {
		String[] ids = version == 2 ? new String[] {"TT2", "TP1", "TP2", "TAL", "TRK", "TLE"} : new String[] {"TIT2", "TPE1", "TPE2", "TALB", "TRCK", "TLEN"};
		String[] values = {title, artist, albumArtist, album, track, lengthMs};
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < ids.length; i++) {
			if (values[i] == null) continue;
			// Each text frame starts with an encoding byte: 1 followed by the FF FE byte-order
			// mark for UTF-16LE, or 0 for ISO-8859-1.
			byte[] text = values[i].getBytes(utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
			frame(frames, version, ids[i], utf16 ? concat(new byte[] {1, (byte) 0xFF, (byte) 0xFE}, text) : concat(new byte[] {0}, text));
		}
		if (picture != null) {
			// Picture head: encoding byte 0, then the format "PNG" for version 2 or the zero-ended
			// MIME type for later versions, then the picture type and an empty description ended
			// by a zero.
			byte[] head = version == 2 ? concat(new byte[] {0}, ascii("PNG"), new byte[] {(byte) pictureType, 0})
					: concat(new byte[] {0}, ascii("image/png"), new byte[] {0, (byte) pictureType, 0});
			frame(frames, version, version == 2 ? "PIC" : "APIC", concat(head, picture));
		}
		// Padding after the frames, counted in the tag size.
		frames.writeBytes(new byte[64]);
		// The header's size is synchsafe and leaves out the 10-byte header itself.
		return concat(ascii("ID3"), new byte[] {(byte) version, 0, 0}, synchsafe(frames.size()), frames.toByteArray());
	}

	/**
	 * The same seed always gives the same bytes. A 4-byte frame header overwrites the start of
	 * every 417-byte step; for a length of 1000 the headers land at offsets 0, 417 and 834.
	 */
	public static byte[] audio(int length, int seed) {
		byte[] out = new byte[length];
		new Random(seed).nextBytes(out);
		byte[] header = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};
		for (int i = 0; i < length; i++) if (i % 417 < 4) out[i] = header[i % 417]; // 417 = frame length at 128 kbit/s, 44.1 kHz
		return out;
	}

	/**
	 * A w by h image of one colour. Each row starts with filter byte 0, followed by the red, green
	 * and blue bytes of argb and then its top byte as alpha.
	 */
	public static byte[] png(int w, int h, int argb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + 4 * w];
				for (int x = 0; x < w; x++) {
					row[1 + 4 * x] = (byte) (argb >> 16);
					row[2 + 4 * x] = (byte) (argb >> 8);
					row[3 + 4 * x] = (byte) argb;
					row[4 + 4 * x] = (byte) (argb >>> 24);
				}
				for (int y = 0; y < h; y++) z.write(row);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			// Bit depth 8, colour type 6 (RGBA), then compression, filter and interlace methods
			// all 0.
			d.write(new byte[] {8, 6, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the parts one after another into dir/name, creating subfolders such as "sub" first.
	 */
	public static File write(File dir, String name, byte[]... parts) {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (byte[] p : parts) out.write(p);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return f;
	}

	private static void frame(ByteArrayOutputStream out, int version, String id, byte[] body) {
		int n = body.length;
		out.writeBytes(ascii(id));
		// Version 2 frames have a 3-byte size and no flags. Version 4 sizes are synchsafe and
		// version 3 sizes are plain 32-bit big-endian; both are followed by two zero flag bytes.
		if (version == 2) out.writeBytes(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n});
		else out.writeBytes(concat(version == 4 ? synchsafe(n) : new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, new byte[2]));
		out.writeBytes(body);
	}

	/**
	 * PNG chunk: length, type, data, then a CRC32 over type and data but not over the length.
	 */
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(ascii(type));
		crc.update(data);
		d.writeInt(data.length);
		d.write(ascii(type));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/**
	 * Seven bits per byte with the high bit clear, so 200 becomes 00 00 01 48. Values up to 2^28 -
	 * 1 fit.
	 */
	private static byte[] synchsafe(int n) {
		return new byte[] {(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)};
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}
}
