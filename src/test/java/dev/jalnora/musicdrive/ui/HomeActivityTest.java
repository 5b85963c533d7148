package dev.jalnora.musicdrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import dev.jalnora.musicdrive.AppTestBase;
import dev.jalnora.musicdrive.MusicDrive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void firstStartAsksForTheAccountAndTheNextStartRestoresIt() throws Exception {
		// Threads that wait for the token before the sign-in all get it.
		Thread[] waiters = {new Thread(app::getAuthToken), new Thread(app::getAuthToken)};
		for(Thread waiter : waiters) {
			waiter.setDaemon(true);
			waiter.start();
		}
		waitFor(() -> waiters[0].getState() == Thread.State.WAITING && waiters[1].getState() == Thread.State.WAITING);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		waitFor(() -> ACCOUNT.equals(PreferenceManager.getDefaultSharedPreferences(app).getString(MusicDrive.ACCOUNT, null)));
		assertEquals(TOKEN, app.getAuthToken().getAuthToken());
		for(Thread waiter : waiters) {
			waiter.join(20000);
			assertFalse(waiter.isAlive());
		}

		ReflectionHelpers.setField(app, "mAuthToken", null);
		app.onCreate();
		assertEquals(TOKEN, app.getAuthToken().getAuthToken());
		HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivityForResult());
	}

	@Test
	public void homeShowsTheTabsWithCounts() throws Exception {
		makeSongs();
		signIn();
		sync();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> home.getSupportActionBar().getTabAt(2).getText().toString().equals("Artists (3)"));
		assertEquals("Songs (4)", home.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("Albums (3)", home.getSupportActionBar().getTabAt(1).getText().toString());
	}
}
