/*
 * Tests the order in which PlaybackService moves through its queue. Previous first restarts a song
 * that is well under way and then steps back. Running off the end of the last song stops playback
 * and broadcasts EVENT_FINISH. Repeat mode cycles from none to one to all and back. Shuffle starts
 * from the chosen song and plays each song once. A player error skips to the next song, or ends
 * the queue on the last one. A queue whose keys have no songs ends even under repeat all.
 */
package dev.jalnora.musicdrive.audio;

import static dev.jalnora.musicdrive.audio.PlaybackService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.Mp3Maker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class SequencingTest extends AppTestBase {

	@Test
	public void nextPreviousAndTheEndOfTheQueue() throws Exception {
		makeSongs();
		// long.mp3 has no tag, so its title comes from the file name. At index 4 it is the last
		// song, after Alpha, Béta, delta and Gamma.
		Mp3Maker.write(folder, "long.mp3", Mp3Maker.audio(160000, 5));
		PlaybackService service = play(4, MODE_NONE);
		assertEquals("long", service.getSong().title);
		// Six seconds in, previous restarts the same song at 0. The second previous, now at the
		// start, goes to Gamma.
		idle(6000);
		service.playPrev();
		assertEquals("long", title(service));
		assertEquals(0, service.getCurrentPosition());
		service.playPrev();
		assertEquals("Gamma", title(service));
		service.playNext();
		assertEquals("long", title(service));
		// After running past the end of the last song, playback stops and the final broadcast is
		// EVENT_FINISH.
		idle(10100);
		assertFalse(service.isPlaying());
		List<Intent> events = shadowOf(app).getBroadcastIntents();
		assertEquals(EVENT_FINISH, events.get(events.size() - 1).getIntExtra(EXTRA_EVENT_TYPE, 0));
	}

	@Test
	public void repeatOneReplaysTheSongAndRepeatAllWraps() throws Exception {
		makeSongs();
		PlaybackService service = play(0, MODE_NONE);
		// Each call moves to the next repeat mode and returns it.
		assertEquals(MODE_REPEAT_ONE, service.changeRepeatMode());
		// Alpha lasts 2500 ms, so 2600 ms under repeat-one means it restarted and has played 100
		// ms of its second run.
		idle(2600);
		assertEquals("Alpha", title(service));
		assertEquals(100, service.getCurrentPosition());
		assertEquals(MODE_REPEAT_ALL, service.changeRepeatMode());
		// Under repeat all, previous from the first song wraps to the last, Gamma, and Gamma's end
		// wraps forward to Alpha.
		service.playPrev();
		assertEquals("Gamma", title(service));
		idle(1300);
		assertEquals("Alpha", title(service));
		assertEquals(MODE_NONE, service.changeRepeatMode());
	}

	@Test
	public void shuffleStartsFromTheChosenSongAndPlaysEachOnce() throws Exception {
		makeSongs();
		// Index 2 is delta, and shuffle begins with it.
		PlaybackService service = play(2, MODE_SHUFFLE);
		List<String> played = new ArrayList<>(Arrays.asList(service.getSong().title));
		assertEquals("delta", played.get(0));
		// Three more songs complete the queue of four, and none repeats.
		for(int i = 0; i < 3; i++) {
			service.playNext();
			assertFalse(played.contains(title(service)));
			played.add(service.getSong().title);
		}
		// Two changes turn repeat from none through one to all, so next after the last shuffled
		// song wraps back to the first, delta.
		service.changeRepeatMode();
		service.changeRepeatMode();
		service.playNext();
		assertEquals("delta", title(service));
		service.playPrev();
		assertEquals(played.get(3), title(service));
		// Shuffle off: next follows the queue again, from the song playing.
		assertEquals(0, service.changeShuffleMode());
		List<String> titles = Arrays.asList("Alpha", "Béta", "delta", "Gamma");
		service.playNext();
		// For example, if Béta was the fourth shuffled song, next is delta, the song after Béta in
		// queue order.
		assertEquals(titles.get((titles.indexOf(played.get(3)) + 1) % 4), title(service));
	}

	@Test
	public void aPlayerErrorMovesOnToTheNextSongAndOnTheLastEndsTheQueue() throws Exception {
		makeSongs();
		PlaybackService service = play(0, MODE_NONE);
		MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
		// The error makes the service prepare and play the next song, Béta.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		waitFor(service::isPrepared);
		assertEquals("Béta", service.getSong().title);
		assertTrue("the next song plays", service.isPlaying());
		service.playNext();
		service.playNext();
		assertEquals("Gamma", title(service));
		// Gamma is last in the queue, so an error here leaves nothing prepared.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(service.isPrepared());
		// The player is released with the service, prepared or not.
		serviceController.destroy();
		serviceController = null;
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void repeatAllOverAQueueWithoutSongsEnds() throws Exception {
		// The mode is saved before the service starts so that it reads repeat all; waitFor covers
		// the asynchronous write.
		app.getSharedPreferenceManager().set(EXTRA_PLAY_MODE, MODE_REPEAT_ALL);
		waitFor(() -> app.getSharedPreferenceManager().getInt(EXTRA_PLAY_MODE, 0) == MODE_REPEAT_ALL);
		// Neither key has a song, so even under repeat all the service ends with EVENT_FINISH
		// instead of playing.
		app.startService(new Intent(app, PlaybackService.class).setAction(ACTION_PLAY)
				.putExtra(EXTRA_PLAYING_QUEUE, new ArrayList<>(Arrays.asList("gone-1", "gone-2"))));
		PlaybackService service = deliverStartedService();
		assertFalse(service.isPlaying());
		List<Intent> events = shadowOf(app).getBroadcastIntents();
		assertEquals(EVENT_FINISH, events.get(events.size() - 1).getIntExtra(EXTRA_EVENT_TYPE, 0));
	}
}
