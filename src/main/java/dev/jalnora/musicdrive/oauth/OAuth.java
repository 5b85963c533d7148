package dev.jalnora.musicdrive.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import dev.jalnora.musicdrive.MusicDrive;

import java.io.IOException;

/**
 * The OAuth token of a Google account for reading its Drive, fetched through AccountManager. The
 * calls block, so they must not run on the main thread.
 */
public class OAuth {
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.readonly";

	private final Account mAccount;
	private final boolean mNotifyAuthFailure;
	private String mAuthToken;

	public OAuth(String account, boolean notifyAuthFailure) throws OperationCanceledException,
			AuthenticatorException, IOException {
		mAccount = new Account(account, ACCOUNT_TYPE);
		mNotifyAuthFailure = notifyAuthFailure;
		mAuthToken = fetchToken();
	}

	private String fetchToken() throws OperationCanceledException, AuthenticatorException, IOException {
		return AccountManager.get(MusicDrive.getInstance()).blockingGetAuthToken(mAccount, SCOPE, mNotifyAuthFailure);
	}

	public synchronized String getAuthToken() {
		return mAuthToken;
	}

	/**
	 * Drops the token that the server refused and fetches a new one.
	 */
	public synchronized void refreshToken() throws OperationCanceledException, AuthenticatorException,
			IOException {
		AccountManager.get(MusicDrive.getInstance()).invalidateAuthToken(ACCOUNT_TYPE, mAuthToken);
		mAuthToken = fetchToken();
	}

	/**
	 * The account name, which MusicDrive stores and hands back to the constructor at the next start.
	 */
	@Override
	public String toString() {
		return mAccount.name;
	}
}
