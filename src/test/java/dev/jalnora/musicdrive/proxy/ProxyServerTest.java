/*
 * Starts ProxyServer and fetches a song's audio over local HTTP by its key. The first test checks
 * that the audio comes from the data cache when Drive refuses. It checks that a range crossing the
 * cached head is completed from Drive, that an unsatisfiable range gives 416, and that close frees
 * the port. After the cache file is deleted, the whole song must come from Drive, and an unknown
 * key gives 404. The second test checks getRange, which turns a Range header and a length into
 * inclusive bounds, or null.
 */
package dev.jalnora.musicdrive.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.audio.MetadataRetriever;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.item.Song;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ProxyServerTest extends AppTestBase {

	@Test
	public void servesTheAudioFromTheCacheAndDrive() throws Exception {
		makeSongs();
		signIn();
		AudioList audioList = sync();
		Song song = audioList.getSongKeys().stream().map(audioList::getSong).filter(s -> "Alpha".equals(s.title))
				.findFirst().get();
		byte[] file = Files.readAllBytes(new File(folder, "alpha.mp3").toPath());
		// The expected body is the file after its tag, from dataOffset to the end.
		byte[] audio = Arrays.copyOfRange(file, song.dataOffset, file.length);
		File cache = new File(MetadataRetriever.DATA_CACHE_PATH, song.key);
		assertTrue(cache.exists());
		ProxyServer proxy = new ProxyServer();
		proxy.start();
		try {
			// Drive refuses: all comes from the cache.
			drive.setToken("revoked");
			assertArrayEquals(audio, read(get(song.key, null), 200));
			drive.setToken(TOKEN);
			// A long song's cache holds only its head; the range crosses into Drive.
			try(RandomAccessFile raf = new RandomAccessFile(cache, "rw")) {
				// Cut to 1000 bytes, the cache covers bytes 500 to 999 of the request. Bytes 1000
				// to 1499 must be fetched from Drive.
				raf.setLength(1000);
			}
			HttpURLConnection c = get(song.key, "bytes=500-1499");
			assertArrayEquals(Arrays.copyOfRange(audio, 500, 1500), read(c, 206));
			// The end is inclusive, and the total is the audio's length, not the file's.
			assertEquals("bytes 500-1499/" + audio.length, c.getHeaderField("Content-Range"));
			// A start equal to the length lies past the last byte.
			assertEquals(416, get(song.key, "bytes=" + audio.length + "-").getResponseCode());
		} finally {
			proxy.close();
		}
		try {
			// The connection must be refused, showing that close released the listening socket.
			new Socket("127.0.0.1", ProxyServer.PORT).close();
			fail("port still open");
		} catch(ConnectException e) {
		}
		// A new proxy can bind the port again.
		proxy = new ProxyServer();
		proxy.start();
		try {
			assertTrue(cache.delete());
			// With no cache file, every byte is fetched from Drive.
			assertArrayEquals(audio, read(get(song.key, null), 200));
			assertEquals(404, get("unknown", null).getResponseCode());
		} finally {
			proxy.close();
		}
	}

	@Test
	public void rangeArithmetic() {
		// Without a header, the whole 100-byte body is served: 0 to 99, inclusive.
		assertArrayEquals(new long[] { 0, 99 }, ProxyServer.getRange(null, 100));
		assertArrayEquals(new long[] { 10, 99 }, ProxyServer.getRange("bytes=10-", 100));
		// An end beyond the body is clamped to 99.
		assertArrayEquals(new long[] { 10, 99 }, ProxyServer.getRange("bytes=10-500", 100));
		// A start at the length, a start after the end, or a start that is not a number all give
		// null.
		assertNull(ProxyServer.getRange("bytes=100-", 100));
		assertNull(ProxyServer.getRange("bytes=50-40", 100));
		assertNull(ProxyServer.getRange("bytes=x-", 100));
	}

	private static HttpURLConnection get(String key, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:9090/" + key).openConnection();
		if(range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] read(HttpURLConnection c, int status) throws Exception {
		assertEquals(status, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}
}
