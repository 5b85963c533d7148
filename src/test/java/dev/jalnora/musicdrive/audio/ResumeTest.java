/*
 * Checks that stopping the service saves the queue, index, position, play mode and shuffle order
 * to preferences. A freshly created service started with ACTION_PREPARE or ACTION_RESUME must
 * restore all of them, and only ACTION_RESUME starts playing. The second test keeps AsyncTask's
 * serial executor blocked while the service is destroyed. The notification work the service queued
 * therefore runs after the service is gone, and settle waits for it to finish.
 */
package dev.jalnora.musicdrive.audio;

import static dev.jalnora.musicdrive.audio.PlaybackService.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResumeTest extends AppTestBase {

	@Test
	public void aNewServicePreparesOrResumesTheSavedQueueIndexAndPosition() throws Exception {
		makeSongs();
		ArrayList<String> queue = new ArrayList<>(play(1, MODE_SHUFFLE).getSongQueue());
		// 700 ms of playback gives a non-zero position to restore.
		idle(700);
		serviceController.get().stop();
		SharedPreferenceManager prefs = app.getSharedPreferenceManager();
		// The values are written asynchronously. Index 1 is the song chosen by play(1, ...).
		waitFor(() -> prefs.getInt(EXTRA_PLAYING_POSITION, 0) == 700 && prefs.getInt(EXTRA_PLAYING_INDEX, 0) == 1
				&& prefs.getInt(EXTRA_PLAY_MODE, 0) == MODE_SHUFFLE
				&& prefs.getString(EXTRA_PLAYING_QUEUE, null) != null && prefs.getString(EXTRA_SHUFFLE_INDEXES, null) != null);

		for(String action : new String[] { ACTION_PREPARE, ACTION_RESUME }) {
			// Each round destroys the previous service, so the new one starts from the saved
			// preferences.
			serviceController.destroy();
			serviceController = Robolectric.buildService(PlaybackService.class, new Intent(app, PlaybackService.class).setAction(action))
					.create().startCommand(0, 1);
			PlaybackService service = serviceController.get();
			waitFor(service::isPrepared);
			// The action serves as the failure message, and playback is expected only for
			// ACTION_RESUME.
			assertEquals(action, ACTION_RESUME.equals(action), service.isPlaying());
			assertEquals(queue, service.getSongQueue());
			assertEquals("Béta", service.getSong().title);
			assertEquals(700, service.getCurrentPosition());
			assertEquals(MODE_SHUFFLE, service.getPlayMode());
		}
	}

	@Test
	public void destroyingTheServiceWhileItsNotificationIsBuiltIsHarmless() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// This task occupies the serial executor, so anything the service queues waits behind it
		// until hold is released after the destroy.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch(InterruptedException e) {
			}
		});
		try {
			makeSongs();
			play(1, MODE_SHUFFLE);
			serviceController.destroy();
			serviceController = null;
		} finally {
			// Released in finally so a failure cannot leave the shared static executor blocked.
			hold.countDown();
		}
		settle();
	}

	/**
	 * Lets the tasks queued so far finish.
	 */
	private void settle() {
		// The marker runs only after every task queued before it on the serial executor. Idling
		// the main looper afterwards delivers whatever those tasks posted back.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
