package dev.jalnora.musicdrive.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.list.AudioList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

public class InterruptionTest extends AppTestBase {

	@Test
	public void aCallAnUnpluggedHeadsetAndALostFocusStopPlayback() throws Exception {
		PlaybackService service = start();
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(service.isPlaying());
		service.play();
		assertTrue(service.isPlaying());
		headset(0);
		assertFalse(service.isPlaying());
		service.play();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(service.isPlaying());
	}

	@Test
	public void anIdleServiceStopsItselfAfter150sUnlessBound() throws Exception {
		PlaybackService service = start();
		service.stop();
		idle(151000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.play();
		serviceController.unbind();
		service.stop();
		idle(149999);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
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

	private PlaybackService start() throws Exception {
		makeSongs();
		signIn();
		sync();
		app.startService(new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY)
				.putExtra(PlaybackService.EXTRA_PLAYING_QUEUE, new ArrayList<>(AudioList.getInstance().getDbSongKeys(null, null, null)))
				.putExtra(PlaybackService.EXTRA_PLAYING_INDEX, 0));
		PlaybackService service = deliverStartedService();
		waitFor(service::isPlaying);
		return service;
	}

	private void call(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void headset(int state) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
