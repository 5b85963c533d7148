/*
 * After a sync, checks what MetadataRetriever stored for each song: its tag fields, the offset
 * where the audio starts, and a cached copy of the audio from that offset on. It also checks the
 * album art written to the image cache. Besides the songs from makeSongs, it adds pic.mp3, whose
 * tag embeds a PNG, so that embedded art is covered too.
 */
package dev.jalnora.musicdrive.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.Mp3Maker;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.item.Album;
import dev.jalnora.musicdrive.list.item.Song;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MetadataRetrieverTest extends AppTestBase {

	@Test
	public void syncReadsEachTagAndCachesArtAndTheHeadOfTheAudio() throws Exception {
		makeSongs();
		// The PNG embedded in pic.mp3's tag must come back byte for byte as that album's cached
		// art.
		byte[] png = Mp3Maker.png(4, 2, 0xFF00CC00);
		Mp3Maker.write(folder, "pic.mp3", Mp3Maker.tag(2, false, "Pic", "Pat", "Band", "Pics", "3", "1500", png, 3),
				Mp3Maker.audio(5000, 5));
		File alphaArt = art("First", "Ann"), picArt = art("Pics", "Band");
		// The art files are deleted first so the assertions below can only pass on files the sync
		// wrote itself.
		alphaArt.delete();
		picArt.delete();
		signIn();
		AudioList audioList = sync();

		// Each row holds the path, title, artist, album artist, album, track, duration, and the
		// number of audio bytes after the tag. For example, pic.mp3 has 5000 audio bytes, so its
		// dataOffset must equal the file length minus 5000.
		Object[][] expected = {
				{"alpha.mp3", "Alpha", "Ann", "Ann", "First", 1, 2500, 40000},
				{"beta.mp3", "Béta", "Bob", "Bob", "Second", 2, 0, 30000},
				{"sub/gamma.mp3", "Gamma", "Ann", "Ann", "First", 2, 0, 20000},
				{"pic.mp3", "Pic", "Pat", "Band", "Pics", 3, 1500, 5000}};
		for(Object[] e : expected) {
			Song song = song(audioList, (String)e[1]);
			assertEquals(Arrays.asList(e).subList(1, 7), Arrays.asList(song.title, song.artist, song.albumArtist, song.album,
					song.track, song.duration));
			byte[] file = Files.readAllBytes(new File(folder, (String)e[0]).toPath());
			assertEquals(file.length - (int)e[7], song.dataOffset);
			// The data cache file is named by the song key and, for these short files, holds every
			// byte from dataOffset to the end.
			assertArrayEquals(Arrays.copyOfRange(file, song.dataOffset, file.length),
					Files.readAllBytes(new File(MetadataRetriever.DATA_CACHE_PATH + "/" + song.key).toPath()));
		}
		assertArrayEquals(Mp3Maker.png(8, 8, 0xFFCC0000), Files.readAllBytes(alphaArt.toPath()));
		assertArrayEquals(png, Files.readAllBytes(picArt.toPath()));
		// A song with no artist gets an empty string rather than null.
		assertEquals("", song(audioList, "delta").artist);
	}

	private static File art(String album, String albumArtist) {
		return new File(MetadataRetriever.IMAGE_CACHE_PATH + "/" + Album.getKey(album, albumArtist));
	}

	private static Song song(AudioList audioList, String title) {
		for(String key : audioList.getSongKeys()) {
			if(audioList.getSong(key).title.equals(title)) {
				return audioList.getSong(key);
			}
		}
		// Throwing with the title names the song that was not found in the failure message.
		throw new AssertionError(title);
	}
}
