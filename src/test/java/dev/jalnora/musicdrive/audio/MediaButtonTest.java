/*
 * Tests MediaButtonReceiver by sending it media-button broadcasts, one key down and up at a time,
 * then checking the service's song and play state. A single headset-hook tap only toggles playback
 * after a 400 ms wait, which leaves room for a second tap to skip to the next song instead.
 * Holding the hook for 1200 ms plays the previous song. When a call is ringing, taps start
 * nothing. When no call is active and no service is running, a tap starts the service with
 * ACTION_RESUME.
 */
package dev.jalnora.musicdrive.audio;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import dev.jalnora.musicdrive.AppTestBase;

import org.junit.Test;

public class MediaButtonTest extends AppTestBase {

	@Test
	public void tapTogglesTwoTapsPlayNextAndALongPressPlaysPrevious() throws Exception {
		makeSongs();
		PlaybackService service = play(0, PlaybackService.MODE_NONE);
		press(KEYCODE_HEADSETHOOK);
		// At 399 ms the lone tap has not acted yet. At 400 ms with no second tap, it pauses.
		idle(399);
		assertTrue(service.isPlaying());
		idle(1);
		assertFalse(service.isPlaying());
		press(KEYCODE_MEDIA_PLAY_PAUSE);
		idle(400);
		assertTrue(service.isPlaying());
		press(KEYCODE_HEADSETHOOK);
		// Two taps inside the window skip to the next song immediately.
		press(KEYCODE_HEADSETHOOK);
		assertEquals("Béta", title(service));
		// Still playing 400 ms later, so the double tap left no pending toggle behind.
		idle(400);
		assertTrue(service.isPlaying());
		key(ACTION_DOWN, KEYCODE_HEADSETHOOK);
		// Held for 1199 ms, the hook is not yet a long press.
		idle(1199);
		assertEquals("Béta", title(service));
		idle(1);
		// Held for the full 1200 ms, releasing the hook goes back to the previous song.
		key(ACTION_UP, KEYCODE_HEADSETHOOK);
		assertEquals("Alpha", title(service));
		idle(400);
		assertTrue(service.isPlaying());

		// The next, previous and pause keys act at once, without the tap window.
		press(KEYCODE_MEDIA_NEXT);
		assertEquals("Béta", title(service));
		press(KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Alpha", title(service));
		press(KEYCODE_MEDIA_PAUSE);
		assertFalse(service.isPlaying());
	}

	@Test
	public void aTapWithNothingPreparedResumesAndACallLeavesTheKeysAlone() throws Exception {
		TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow reports a ringing call, and during it a tap starts no service.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		press(KEYCODE_HEADSETHOOK);
		idle(400);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		press(KEYCODE_HEADSETHOOK);
		idle(400);
		Intent resume = shadowOf(app).getNextStartedService();
		assertEquals(PlaybackService.ACTION_RESUME, resume.getAction());
		assertEquals(PlaybackService.class.getName(), resume.getComponent().getClassName());
	}

	private void press(int code) {
		key(ACTION_DOWN, code);
		key(ACTION_UP, code);
	}

	private void key(int action, int code) {
		// The intent is addressed explicitly to MediaButtonReceiver, and the null permission lets
		// it be received without any permission.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
