// Stand-in for the device (not part of the app): starts the app under Robolectric over a folder of
// MP3 files served by the Drive stand-in, and prints what each home tab lists. Run it with
// mvn -q test -Dtest=Launcher -Dmusicdrive.folder=DIR (see README.md); the test command skips it.
package dev.jalnora.musicdrive.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.list.LoadThread;
import dev.jalnora.musicdrive.oauth.OAuth;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static final String ACCOUNT = "listener@example.com";

	/**
	 * Adds a Google account with its token to the device's AccountManager.
	 */
	public static void addAccount(Application app, String name, String token) {
		Account account = new Account(name, OAuth.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, OAuth.SCOPE, token);
	}

	/**
	 * Lets Robolectric's MediaPlayer play any address, reading all that it serves; 16 bytes make a
	 * millisecond, as at 128 kbit/s.
	 */
	public static void playStreams() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String url = ReflectionHelpers.getField(source, "dataSource");
			try(InputStream is = new URL(url).openStream()) {
				return new ShadowMediaPlayer.MediaInfo(is.readAllBytes().length / 16, 0);
			} catch(Exception e) {
				throw new IllegalArgumentException(url, e);
			}
		});
	}

	/**
	 * Runs the main looper's due work until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		shadowOf(Looper.getMainLooper()).idle();
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		String token = UUID.randomUUID().toString();
		DriveStub drive = new DriveStub(new File(System.getProperty("musicdrive.folder", ".")), token, 100);
		drive.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			addAccount(app, ACCOUNT, token);
			playStreams();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends SherlockFragmentActivity> home = (Class<? extends SherlockFragmentActivity>)Class
					.forName(launch.getComponent().getClassName());
			SherlockFragmentActivity activity = Robolectric.buildActivity(home, launch).setup().get();
			Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
			shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

			waitFor(() -> {
				LoadThread loadThread = ReflectionHelpers.getField(AudioList.getInstance(), "mLoadThread");
				return loadThread != null && loadThread.getLoadState() == LoadThread.STATE_IDLE;
			}, 600000);
			ActionBar actionBar = activity.getSupportActionBar();
			for(int i = 0; i < actionBar.getTabCount(); i++) {
				// A tab that shows reloads its list when the songs changed since its last load.
				actionBar.selectTab(actionBar.getTabAt(i));
				ListFragment fragment = (ListFragment)activity.getSupportFragmentManager()
						.findFragmentByTag(((String)actionBar.getTabAt(i).getText()).replaceAll(" \\(.*", ""));
				Object loader = fragment.getLoaderManager().getLoader(0);
				waitFor(() -> ReflectionHelpers.getField(loader, "mTask") == null, 60000);
				System.out.println("== " + actionBar.getTabAt(i).getText());
				ListAdapter adapter = fragment.getListAdapter();
				for(int row = 0; row < adapter.getCount(); row++) {
					System.out.println("   " + texts(adapter.getView(row, null, fragment.getListView())));
				}
			}
		} finally {
			drive.close();
		}
	}

	private static String texts(View view) {
		if(view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "";
		}
		StringBuilder sb = new StringBuilder();
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				String text = texts(((ViewGroup)view).getChildAt(i));
				if(text.length() > 0) {
					sb.append(sb.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return sb.toString();
	}
}
