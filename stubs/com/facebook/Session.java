// Stand-in for the Facebook Android SDK (not served by any registry here). Facebook sign-in is a
// sign-in service that can't be had: openActiveSession signs in the Facebook account named by the
// system property "facebook.account", with an access token of that account.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private final String accountId;
	private SessionState state;

	private Session(String accountId, SessionState state) {
		this.accountId = accountId;
		this.state = state;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Ignores activity and allowLoginUI, and shows no login screen.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		String account = System.getProperty("facebook.account", "");
		final Session session;
		if (account.length() > 0) {
			session = new Session(account, SessionState.OPENED);
			activeSession = session;
		} else {
			session = new Session(null, SessionState.CLOSED_LOGIN_FAILED);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.state,
						session.isOpened() ? null : new IllegalStateException("no Facebook account signed in"));
			}
		});
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	String getAccountId() {
		return accountId;
	}

	public String getAccessToken() {
		return isOpened() ? "fbtoken-" + accountId : null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/**
	 * Always returns false, where the SDK's Session takes in the login activity's result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
