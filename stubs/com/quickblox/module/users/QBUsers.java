// Stand-in for the QuickBlox Android SDK and its server: user accounts.
package com.quickblox.module.users;

import com.quickblox.core.QBCallback;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.auth.model.QBProvider;
import com.quickblox.module.users.model.QBUser;

public class QBUsers {
	public static void signUpSignInTask(QBUser user, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.signUp(user));
	}

	public static void signInByEmail(QBUser user, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.signInByEmail(user.getEmail(), user.getPassword()));
	}

	public static void signInUsingSocialProvider(QBProvider provider, String accessToken,
			String accessTokenSecret, QBCallback callback) {
		// The provider and token secret are ignored here, unlike the SDK.
		QBBackend.request(callback, () -> QBBackend.signInBySocial(accessToken));
	}

	public static void updateUser(QBUser user, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.updateUser(user));
	}

	public static void resetPassword(String email, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.resetPassword(email));
	}

	public static void signOut(QBCallback callback) {
		QBBackend.request(callback, QBBackend::signOut);
	}
}
