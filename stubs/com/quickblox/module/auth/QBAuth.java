// Stand-in for the QuickBlox Android SDK and its server: sessions.
package com.quickblox.module.auth;

import com.quickblox.core.QBCallback;
import com.quickblox.internal.core.server.BaseService;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.auth.model.QBProvider;

public class QBAuth {
	private static final BaseService BASE_SERVICE = new BaseService();

	public static void createSession(QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.createSession(null));
	}

	public static void createSessionByEmail(String email, String password, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.createSessionByEmail(email, password));
	}

	public static void createSessionUsingSocialProvider(QBProvider provider, String accessToken,
			String accessTokenSecret, QBCallback callback) {
		// The provider and token secret are ignored here; the SDK sends both to the server.
		QBBackend.request(callback, () -> QBBackend.createSessionBySocial(accessToken));
	}

	public static BaseService getBaseService() {
		return BASE_SERVICE;
	}
}
