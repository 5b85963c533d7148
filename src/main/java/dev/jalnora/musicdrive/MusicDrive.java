package dev.jalnora.musicdrive;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import dev.jalnora.musicdrive.list.AudioList;
import dev.jalnora.musicdrive.oauth.OAuth;

public class MusicDrive extends Application {
	public static final String ACCOUNT = "account";

	private static final String TAG = AudioList.class.getSimpleName();
	private static MusicDrive instance;
	private OAuth mAuthToken;
	private SharedPreferenceManager mSharedPreferenceManager;
	private static String CACHE_DIRECTORY;

	public static final MusicDrive getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that getInstance and getCacheDirectory work for code run
		// during startup.
		instance = this;

		mSharedPreferenceManager = new SharedPreferenceManager(PreferenceManager.getDefaultSharedPreferences(this));
		String account = mSharedPreferenceManager.getString(ACCOUNT, null);
		// The stored token is restored on a background thread, and callers of getAuthToken block
		// until it arrives. An account whose token cannot be restored is forgotten, so that the
		// launcher asks for an account again and its sign-in wakes them.
		if(account != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						OAuth authToken = new OAuth(account, true);
						setAuthToken(authToken);
					} catch(Exception e) {
						ALog.e(TAG, e.getMessage(), e);
						mSharedPreferenceManager.remove(ACCOUNT);
					}
				}
			}.start();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Saves the token's string form under ACCOUNT and wakes every thread waiting in getAuthToken.
	 */
	public void setAuthToken(OAuth authToken) {
		synchronized(instance) {
			mAuthToken = authToken;
			mSharedPreferenceManager.set(ACCOUNT, mAuthToken.toString());
			try {
				instance.notifyAll();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Blocks while no token is set. Without a stored account, this waits until setAuthToken is
	 * called.
	 */
	public OAuth getAuthToken() {
		synchronized(instance) {
			try {
				if(mAuthToken == null) {
					instance.wait();
				}
			} catch(InterruptedException e) {
				ALog.e(TAG, e.getMessage(), e);
			}
		}
		return mAuthToken;
	}

	public void resetAuthToken() {
		try {
			mAuthToken.refreshToken();
		} catch(Exception e) {
		}
	}

	public SharedPreferenceManager getSharedPreferenceManager() {
		return mSharedPreferenceManager;
	}

	/**
	 * Built once on first call. It needs onCreate to have run, because it reads the package name
	 * from the instance.
	 */
	public static String getCacheDirectory() {
		if(CACHE_DIRECTORY == null) {
			CACHE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + instance.getPackageName();
		}
		return CACHE_DIRECTORY;
	}
}
