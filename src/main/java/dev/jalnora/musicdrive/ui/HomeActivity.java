package dev.jalnora.musicdrive.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import dev.jalnora.musicdrive.ALog;
import dev.jalnora.musicdrive.MusicDrive;
import dev.jalnora.musicdrive.R;
import dev.jalnora.musicdrive.oauth.OAuth;

/**
 * The launcher: Songs, Albums and Artists on three tabs, each tab showing its count. Without a
 * stored account it asks for a Google account first.
 */
public class HomeActivity extends AbsActivity {
	private static final String TAG = HomeActivity.class.getSimpleName();
	private static final int REQUEST_ACCOUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		TabListener.addTab(this, getString(R.string.tab_songs), new SongBrowsingFragment(), null);
		TabListener.addTab(this, getString(R.string.tab_albums), new AlbumBrowsingFragment(), null);
		TabListener.addTab(this, getString(R.string.tab_artists), new ArtistBrowsingFragment(), null);

		if(MusicDrive.getInstance().getSharedPreferenceManager().getString(MusicDrive.ACCOUNT, null) == null) {
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { OAuth.ACCOUNT_TYPE },
					false, null, null, null, null);
			startActivityForResult(intent, REQUEST_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK) {
			final String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			// Fetching the token blocks, so it runs off the main thread.
			new Thread() {
				@Override
				public void run() {
					try {
						MusicDrive.getInstance().setAuthToken(new OAuth(account, true));
					} catch(Exception e) {
						ALog.e(TAG, e.getMessage(), e);
					}
				}
			}.start();
		}
	}

	/**
	 * Shows the count on the tab of the fragment.
	 */
	public void setCount(AbsBrowsingFragment fragment, int count) {
		ActionBar actionBar = getSupportActionBar();
		for(int i = 0; i < actionBar.getTabCount(); i++) {
			ActionBar.Tab tab = actionBar.getTabAt(i);
			TabListener listener = (TabListener)tab.getTag();
			if(listener.mFragment == fragment) {
				tab.setText(listener.mTitle + " (" + count + ")");
			}
		}
	}

	/**
	 * Shows its fragment while its tab is selected, and tells the fragment when it becomes visible
	 * or hidden.
	 */
	public static class TabListener implements ActionBar.TabListener {
		private final String mTitle;
		private final AbsBrowsingFragment mFragment;

		private TabListener(String title, AbsBrowsingFragment fragment) {
			mTitle = title;
			mFragment = fragment;
		}

		public static void addTab(SherlockFragmentActivity activity, String title, AbsBrowsingFragment fragment,
				Bundle args) {
			fragment.setArguments(args);
			// Every tab's fragment is added at once, so that each tab's count shows from the start.
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, title).hide(fragment)
					.commit();
			TabListener listener = new TabListener(title, fragment);
			ActionBar actionBar = activity.getSupportActionBar();
			actionBar.addTab(actionBar.newTab().setText(title).setTag(listener).setTabListener(listener));
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.show(mFragment);
			mFragment.onFocusChanged(true);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.hide(mFragment);
			mFragment.onFocusChanged(false);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
