/*
 * Tests how PlaybackService reacts to interruptions from outside the app: a ringing phone, an
 * unplugged headset, lost audio focus, and its own idle timer. Each event is sent as a broadcast,
 * or as a direct call on the focus listener that the service registered. The test then checks
 * isPlaying. The second test shows that the idle countdown only ends the service once no client is
 * bound to it.
 */
package dev.jalnora.musicdrive.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import dev.jalnora.musicdrive.AppTestBase;

import org.junit.Test;

public class InterruptionTest extends AppTestBase {

	@Test
	public void aCallAnUnpluggedHeadsetAndALostFocusStopPlayback() throws Exception {
		makeSongs();
		PlaybackService service = play(0, PlaybackService.MODE_NONE);
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(service.isPlaying());
		service.play();
		assertTrue(service.isPlaying());
		headset(0);
		assertFalse(service.isPlaying());
		service.play();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A transient loss leaves playback running. Only the permanent loss below pauses it, and
		// the service then abandons focus with the same listener it requested focus with.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(service.isPlaying());
		assertSame(focus, shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void anIdleServiceStopsItselfAfter150sUnlessBound() throws Exception {
		makeSongs();
		PlaybackService service = play(0, PlaybackService.MODE_NONE);
		service.stop();
		idle(151000);
		// The test's service controller is still bound, so even 151 s of idleness does not make
		// the service stop itself.
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.play();
		serviceController.unbind();
		service.stop();
		// After unbinding, the countdown starts at this stop. 149999 ms is one short of 150 s, so
		// the next millisecond is the one that triggers the self-stop.
		idle(149999);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private void call(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Receivers run on the main looper, and idling it delivers the broadcast before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void headset(int state) {
		// A "state" of 0 reports the headset as unplugged.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
