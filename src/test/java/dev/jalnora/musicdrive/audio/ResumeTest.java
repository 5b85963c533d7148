package dev.jalnora.musicdrive.audio;

import static dev.jalnora.musicdrive.audio.PlaybackService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.SharedPreferenceManager;
import dev.jalnora.musicdrive.list.AudioList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ResumeTest extends AppTestBase {

	@Test
	public void aNewServicePreparesOrResumesTheSavedQueueIndexAndPosition() throws Exception {
		ArrayList<String> queue = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		serviceController.get().stop();
		SharedPreferenceManager prefs = app.getSharedPreferenceManager();
		waitFor(() -> prefs.getInt(EXTRA_PLAYING_POSITION, 0) == 700 && prefs.getInt(EXTRA_PLAYING_INDEX, 0) == 1
				&& prefs.getInt(EXTRA_PLAY_MODE, 0) == MODE_SHUFFLE
				&& prefs.getString(EXTRA_PLAYING_QUEUE, null) != null && prefs.getString(EXTRA_SHUFFLE_INDEXES, null) != null);

		for(String action : new String[] { ACTION_PREPARE, ACTION_RESUME }) {
			settle();
			Thread proxy = ReflectionHelpers.getField(serviceController.get(), "mProxyServer");
			serviceController.destroy();
			serviceController = null;
			// The closed port is freed when the accepting thread leaves; a new proxy cannot bind before.
			waitFor(() -> !proxy.isAlive());
			serviceController = Robolectric.buildService(PlaybackService.class, new Intent(app, PlaybackService.class).setAction(action))
					.create().startCommand(0, 1);
			PlaybackService service = serviceController.get();
			waitFor(service::isPrepared);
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
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch(InterruptedException e) {
			}
		});
		try {
			start();
			serviceController.destroy();
			serviceController = null;
		} finally {
			hold.countDown();
		}
		settle();
	}

	/**
	 * Lets the art task of the last start finish first: its onPostExecute fails once the service is destroyed.
	 */
	@After
	public void settle() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ArrayList<String> start() throws Exception {
		makeSongs();
		signIn();
		sync();
		ArrayList<String> queue = new ArrayList<>(AudioList.getInstance().getDbSongKeys(null, null, null));
		app.startService(new Intent(app, PlaybackService.class).setAction(ACTION_PLAY).putExtra(EXTRA_PLAYING_QUEUE, queue)
				.putExtra(EXTRA_PLAYING_INDEX, 1).putExtra(EXTRA_PLAY_MODE, MODE_SHUFFLE));
		PlaybackService service = deliverStartedService();
		waitFor(service::isPlaying);
		return queue;
	}
}
