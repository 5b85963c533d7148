/*
 * Runs end to end from a synced song list to playback. Tapping the first song in HomeActivity
 * opens PlaybackActivity and starts PlaybackService. The service must then play Alpha from a
 * four-song queue, keep its MediaPlayer started and show a foreground notification with title,
 * artist and picture. It must also create its remote control client and save the queue to the
 * default preferences.
 */
package dev.jalnora.musicdrive.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.ui.HomeActivity;
import dev.jalnora.musicdrive.ui.PlaybackActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackServiceTest extends AppTestBase {

	@Test
	public void aTappedSongPlaysThroughTheProxy() throws Exception {
		makeSongs();
		signIn();
		sync();
		HomeActivity home = tapSong(0);
		assertEquals(PlaybackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		PlaybackService service = deliverStartedService();
		// Preparing happens asynchronously, so the test polls until playback starts instead of
		// asserting at once.
		waitFor(() -> service.isPlaying());
		assertEquals("Alpha", service.getSong().title);
		assertEquals(4, service.getSongQueue().size());
		// mMediaPlayer is private, so reflection fetches it to check the shadow's player state.
		MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// The notification appears some time after playback starts, so it is awaited as well.
		waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Alpha", shadowOf(notification).getContentTitle());
		assertEquals("Ann", shadowOf(notification).getContentText());
		assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
		assertNotNull(ReflectionHelpers.getField(service, "mRemoteControlClient"));
		// The queue is saved to preferences asynchronously too.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains(PlaybackService.EXTRA_PLAYING_QUEUE));
	}
}
