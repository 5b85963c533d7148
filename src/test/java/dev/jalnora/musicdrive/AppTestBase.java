package dev.jalnora.musicdrive;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import dev.jalnora.musicdrive.audio.PlaybackService;
import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.oauth.OAuth;
import dev.jalnora.musicdrive.stubs.DriveStub;
import dev.jalnora.musicdrive.stubs.Launcher;
import dev.jalnora.musicdrive.ui.HomeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as the device would, over the Drive stand-in: an account with its token, the
 * stand-in on the folder, and a MediaPlayer that plays what the proxy serves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String ACCOUNT = "listener@example.com";
	protected static final String TOKEN = "token-1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected MusicDrive app;
	protected DriveStub drive;
	protected File folder;
	protected ServiceController<PlaybackService> serviceController;

	@Before
	public void startApp() throws Exception {
		// The singletons outlive a test; each test starts from a new list.
		Field instance = AudioList.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = (MusicDrive)RuntimeEnvironment.getApplication();
		Launcher.addAccount(app, ACCOUNT, TOKEN);
		folder = tmp.newFolder("drive");
		drive = new DriveStub(folder, TOKEN, 2);
		drive.start();
		Launcher.playStreams();
	}

	@After
	public void stopApp() {
		try {
			if(serviceController != null) {
				serviceController.destroy();
			}
		} finally {
			drive.close();
		}
		// Loaders still waiting for a first list would hold the loader threads of later tests.
		AudioList audioList = AudioList.getInstance();
		synchronized(audioList) {
			audioList.notifyAll();
		}
	}

	/**
	 * Signs in as the account chooser's answer does, and waits until the account is stored.
	 */
	protected void signIn() throws Exception {
		app.setAuthToken(new OAuth(ACCOUNT, true));
		waitFor(() -> app.getSharedPreferenceManager().getString(MusicDrive.ACCOUNT, null) != null);
	}

	/**
	 * Four songs: two tagged in the root, two in the folder "sub", one of them with no tag.
	 */
	protected void makeSongs() throws Exception {
		Mp3Maker.write(folder, "alpha.mp3", Mp3Maker.tag(3, false, "Alpha", "Ann", null, "First", "1", "2500",
				Mp3Maker.png(8, 8, 0xFFCC0000), 3), Mp3Maker.audio(40000, 1));
		Mp3Maker.write(folder, "beta.mp3", Mp3Maker.tag(4, true, "Béta", "Bob", "Bob", "Second", "2", null, null, 0),
				Mp3Maker.audio(30000, 2));
		Mp3Maker.write(folder, "sub/gamma.mp3", Mp3Maker.tag(2, false, "Gamma", "Ann", null, "First", "2", null, null, 0),
				Mp3Maker.audio(20000, 3));
		Mp3Maker.write(folder, "sub/delta.mp3", Mp3Maker.audio(10000, 4));
	}

	/**
	 * Lists the Drive and reads the tags, as LoadThread does.
	 */
	protected AudioList sync() throws Exception {
		AudioList audioList = AudioList.getInstance();
		audioList.load();
		audioList.retrieveMetadata();
		return audioList;
	}

	protected static void waitFor(BooleanSupplier condition) {
		Launcher.waitFor(condition, 20000);
	}

	/**
	 * Lets the main looper's clock run for ms.
	 */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Plays the Songs tab's list from the index, as a tap in it does, with the intent's mode.
	 */
	protected PlaybackService play(int index, int mode) throws Exception {
		signIn();
		sync();
		app.startService(new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY)
				.putExtra(PlaybackService.EXTRA_PLAYING_QUEUE, new ArrayList<>(AudioList.getInstance().getDbSongKeys(null, null, null)))
				.putExtra(PlaybackService.EXTRA_PLAYING_INDEX, index).putExtra(PlaybackService.EXTRA_PLAY_MODE, mode));
		PlaybackService service = deliverStartedService();
		waitFor(service::isPlaying);
		return service;
	}

	/**
	 * Opens home and taps the row of the Songs tab, as the user does.
	 */
	protected HomeActivity tapSong(int position) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListFragment songs = (ListFragment)home.getSupportFragmentManager().findFragmentByTag("Songs");
		waitFor(() -> songs.getListAdapter().getCount() > position);
		ListView list = songs.getListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		return home;
	}

	/**
	 * The title of the song that plays once it plays.
	 */
	protected static String title(PlaybackService service) {
		waitFor(service::isPlaying);
		return service.getSong().title;
	}

	/**
	 * Delivers the next started service's intent, creating the service first as the system does.
	 */
	protected PlaybackService deliverStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		if(serviceController == null) {
			serviceController = Robolectric.buildService(PlaybackService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
					serviceController.get().onBind(intent));
		}
		return serviceController.withIntent(intent).startCommand(0, 1).get();
	}
}
