/*
 * Unit tests of the ID3v2 reader, run without Android. They check frame header sizes for versions
 * 2.2, 2.3 and 2.4, the tag header's synchsafe size, and whole tags of each version built by
 * Mp3Maker. They also check how text, picture and lyric frame bodies are decoded. The helpers wrap
 * a body in a v2.4 frame header of matching size and build bytes from mixed strings, numbers and
 * arrays.
 */
package dev.jalnora.musicdrive.audio.id3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dev.jalnora.musicdrive.Mp3Maker;
import dev.jalnora.musicdrive.audio.id3.v2.FrameHeaderV2;
import dev.jalnora.musicdrive.audio.id3.v2.FrameHeaderV202;
import dev.jalnora.musicdrive.audio.id3.v2.FrameHeaderV203;
import dev.jalnora.musicdrive.audio.id3.v2.FrameHeaderV204;
import dev.jalnora.musicdrive.audio.id3.v2.FrameV2;
import dev.jalnora.musicdrive.audio.id3.v2.HeaderV2;
import dev.jalnora.musicdrive.audio.id3.v2.Id3V2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Id3Test {
	/**
	 * The picture that the picture tests expect back unchanged.
	 */
	private static final byte[] PNG = Mp3Maker.png(2, 2, 0xFF0000FF);

	@Test
	public void frameHeadersReadTheSizeOfTheirVersion() {
		// A v2.2 header has a 3-byte id and a 3-byte big-endian size, so 1, 2, 0x80 reads as
		// 0x010280.
		byte[] v2 = bytes("TT2", 1, 2, 0x80);
		// A v2.3 header has a plain 4-byte size, 0x00000180 here, followed by two flag bytes.
		byte[] v3 = bytes("TIT2", 0, 0, 1, 0x80, 0, 0);
		// A v2.4 size is synchsafe, with 7 bits per byte: (1 << 7) + 0x7F = 0xFF.
		byte[] v4 = bytes("TIT2", 0, 0, 1, 0x7F, 0, 0);
		FrameHeaderV2[] headers = {new FrameHeaderV202(v2), new FrameHeaderV203(v3), new FrameHeaderV204(v4)};
		assertEquals(0x010280, headers[0].getBodySize());
		assertEquals(0x180, headers[1].getBodySize());
		assertEquals(0xFF, headers[2].getBodySize());
		assertArrayEquals(v2, headers[0].getRawData());
		assertArrayEquals(v3, headers[1].getRawData());
		assertArrayEquals(v4, headers[2].getRawData());
	}

	@Test
	public void theTagHeaderHasASynchsafeSizeAfterId3() throws Exception {
		// The bytes are "ID3", version 3, revision 0, flags 0, and four synchsafe size bytes: (1
		// << 14) + (2 << 7) + 0x7F = 16767.
		byte[] raw = bytes("ID3", 3, 0, 0, 0, 1, 2, 0x7F);
		HeaderV2 header = new HeaderV2(raw);
		assertEquals((1 << 14) + (2 << 7) + 0x7F, header.getBodySize());
		assertEquals(3, header.getVersion());
		assertArrayEquals(raw, header.getRawData());
		// A header that does not begin with "ID3" is rejected.
		assertThrows(Id3Exception.class, () -> new HeaderV2(bytes("TAG", 3, 0, 0, 0, 0, 0, 1)));
	}

	@Test
	public void tagsOfEachVersionParse() throws Exception {
		for(int version = 2; version <= 4; version++) {
			// The tag's first ten bytes form its header and the rest its body; the non-ASCII title
			// checks the text decoding.
			byte[] tag = Mp3Maker.tag(version, version == 4, "Tïtle", "Artist", "Band", "Album", "7", "1234", PNG, 3);
			Id3V2 id3 = new Id3V2(new HeaderV2(Arrays.copyOf(tag, 10)), Arrays.copyOfRange(tag, 10, tag.length));
			// Track and duration come back as ints parsed from "7" and "1234".
			assertEquals(Arrays.asList("Tïtle", "Artist", "Band", "Album", 7, 1234), Arrays.asList(id3.getTitle(null),
					id3.getArtist(null), id3.getAlbumArtist(null), id3.getAlbum(null), id3.getTrack(null), id3.getDuration(null)));
			assertArrayEquals(PNG, id3.getAlbumArt());
		}
	}

	@Test
	public void textFramesSkipTheEncodingTheDescriptionAndByteOrderMarks() throws Exception {
		// Encoding 0 is Latin-1: the encoding byte comes first, then the description up to its
		// zero byte, then the value.
		assertArrayEquals(ascii("value"), frame("TXXX", bytes("\0desc\0value")).asRawText());
		// Encoding 1 is UTF-16 with a BOM. The description ends with two zero bytes, and the raw
		// text keeps the value's own BOM.
		assertArrayEquals(bytes(0xFF, 0xFE, "v\0"), frame("TXXX", bytes("\1", 0xFF, 0xFE, "d\0e\0\0\0", 0xFF, 0xFE, "v\0")).asRawText());
		// Encoding 2 is UTF-16 big-endian without a BOM. The description "\0d" ends at "\0\0",
		// leaving "\0v".
		assertArrayEquals(bytes("\0v"), frame("TXXX", bytes("\2\0d\0\0\0v")).asRawText());
		assertEquals("Hi there", frame("TIT2", bytes("\1", 0xFF, 0xFE, "H\0i\0 \0t\0h\0e\0r\0e\0")).asText(null));
		// Encoding 3 is UTF-8, and the leading EF BB BF mark is not part of the result.
		assertEquals("Héllo", frame("TIT2", bytes("\3", 0xEF, 0xBB, 0xBF, "H", 0xC3, 0xA9, "llo")).asText(null));
	}

	@Test
	public void pictureFramesGiveExactlyThePicture() throws Exception {
		// An APIC body is the encoding byte, a MIME type ending in a zero byte, picture type 3,
		// then a description ending in a zero byte, and then the image.
		assertArrayEquals(PNG, frame("APIC", bytes("\0image/png\0\3cover\0", PNG)).asImage());
		// Under UTF-16, the description's terminator is two zero bytes.
		assertArrayEquals(PNG, frame("APIC", bytes("\1image/png\0\3", 0xFF, 0xFE, "c\0\0\0", PNG)).asImage());
		// An empty UTF-16 description is just its two-byte terminator.
		assertArrayEquals(PNG, frame("APIC", bytes("\1image/png\0\3\0\0", PNG)).asImage());
		for(int type : new int[] {0, 3}) {
			// The v2.2 PIC frame has a three-letter format "PNG" in place of a MIME string, and
			// picture types 0 and 3 both yield the image.
			FrameV2 pic = new FrameV2(new FrameHeaderV202("PIC", 0), bytes("\0PNG", type, "cover\0", PNG));
			assertArrayEquals(PNG, pic.asImage());
		}
		// A text frame has no picture to give, and a picture frame has no text to give.
		assertThrows(Id3Exception.class, () -> frame("TIT2", bytes("\0Title")).asImage());
		assertThrows(Id3Exception.class, () -> frame("APIC", bytes("\0image/png\0\3\0", PNG)).asRawText());
	}

	@Test
	public void lyricFramesSkipUtf16DescriptorsAndTerminators() throws Exception {
		// The USLT body is the encoding byte, the language "eng", a BOM-led description ending in
		// 00 00, and then the BOM-led lyrics.
		assertEquals("Hi there", frame("USLT", bytes("\1eng", 0xFF, 0xFE, "d\0\0\0", 0xFF, 0xFE, "H\0i\0 \0t\0h\0e\0r\0e\0")).asLyric(null));
		// The SYLT body has encoding 2, language "eng", timestamp format 2 and content type 1,
		// then description "\0d" and its terminator. Each entry is UTF-16BE text plus a 4-byte
		// time in ms: 0x04D2 = 1234 ms gives [00:01.23], and 0x1000 = 4096 ms gives [00:04.09].
		assertEquals("[00:01.23]Hi\n[00:04.09]yo\n", frame("SYLT", bytes("\2eng\2\1\0d\0\0", "\0H\0i\0\0", 0, 0, 4, 0xD2,
				"\0y\0o\0\0", 0, 0, 16, 0)).asLyric(null));
	}

	private static FrameV2 frame(String id, byte[] body) {
		// Every test frame gets a v2.4 header sized to its body.
		return new FrameV2(new FrameHeaderV204(id, body.length), body);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Strings as Latin-1, numbers as single bytes, arrays as they are.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object p : parts) {
			// Numbers arrive boxed as Integer and are cut to their low byte, so 0xFF becomes the
			// byte -1.
			out.writeBytes(p instanceof String ? ascii((String)p) : p instanceof byte[] ? (byte[])p : new byte[] {(byte)(int)p});
		}
		return out.toByteArray();
	}
}
