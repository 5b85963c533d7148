package dev.jalnora.musicdrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.audio.PlaybackService;


import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaybackActivityTest extends AppTestBase {

	@Test
	public void theScreenShowsAndControlsThePlayingSong() throws Exception {
		makeSongs();
		signIn();
		sync();
		HomeActivity home = tapSong(0);
		PlaybackService service = deliverStartedService();
		PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(() -> service.isPlaying() && text(screen, R.id.tv_title).equals("Alpha"));
		assertEquals("Ann", text(screen, R.id.tv_artist));
		assertEquals("Pause", text(screen, R.id.btn_play));

		SeekBar bar = (SeekBar)screen.findViewById(R.id.sb_progress);
		assertEquals("0:00", text(screen, R.id.tv_position));
		assertEquals("0:02", text(screen, R.id.tv_duration));
		idle(1500);
		assertEquals("0:01", text(screen, R.id.tv_position));
		assertTrue(bar.getProgress() >= 1000);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, service.getCurrentPosition());

		click(screen, R.id.btn_play);
		assertFalse(service.isPlaying());
		assertEquals("Play", text(screen, R.id.btn_play));
		click(screen, R.id.btn_play);
		assertTrue(service.isPlaying());
		assertEquals("Pause", text(screen, R.id.btn_play));

		click(screen, R.id.btn_next);
		waitFor(() -> service.isPlaying() && text(screen, R.id.tv_title).equals("Béta"));
		click(screen, R.id.btn_prev);
		waitFor(() -> service.isPlaying() && text(screen, R.id.tv_title).equals("Alpha"));

		click(screen, R.id.btn_shuffle);
		assertEquals("Shuffle on", text(screen, R.id.btn_shuffle));
		assertEquals(PlaybackService.MODE_SHUFFLE, service.getPlayMode());
		click(screen, R.id.btn_shuffle);
		assertEquals("Shuffle off", text(screen, R.id.btn_shuffle));
		String[] repeats = { "Repeat one", "Repeat all", "Repeat off" };
		int[] modes = { PlaybackService.MODE_REPEAT_ONE, PlaybackService.MODE_REPEAT_ALL, PlaybackService.MODE_NONE };
		for(int i = 0; i < 3; i++) {
			click(screen, R.id.btn_repeat);
			assertEquals(repeats[i], text(screen, R.id.btn_repeat));
			assertEquals(modes[i], service.getPlayMode());
		}

		// Opened from the ongoing notification, it shows the same song.
		waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		PlaybackActivity fromNotification = Robolectric.buildActivity(PlaybackActivity.class,
				shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> text(fromNotification, R.id.tv_title).equals("Alpha"));
	}

	@Test
	public void withNothingPreparedTheScreenShowsNoSongAndPlayDoesNothing() throws Exception {
		serviceController = Robolectric.buildService(PlaybackService.class).create();
		PlaybackService service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
				service.onBind(null));
		PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0:00", text(screen, R.id.tv_duration));
		assertEquals("", text(screen, R.id.tv_title));
		assertEquals("", text(screen, R.id.tv_artist));
		click(screen, R.id.btn_play);
		assertFalse(service.isPlaying());
		assertEquals("Play", text(screen, R.id.btn_play));
	}

	private static String text(PlaybackActivity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static void click(PlaybackActivity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
