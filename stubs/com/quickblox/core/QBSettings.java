// Stand-in for the QuickBlox Android SDK and its server: the application's credentials.
package com.quickblox.core;

import com.quickblox.internal.core.server.QBBackend;

public class QBSettings {
	private static final QBSettings INSTANCE = new QBSettings();

	public static QBSettings getInstance() {
		return INSTANCE;
	}

	public void fastConfigInit(String appId, String authKey, String authSecret) {
		// Keeps only the app id; the key and secret are dropped.
		QBBackend.configure(appId);
	}
}
