// Stand-in for the QuickBlox Android SDK and its server: outcome of a chat login.
package com.quickblox.module.chat.listeners;

public interface SessionListener {
	void onLoginSuccess();

	void onLoginError();

	void onDisconnect();

	void onDisconnectOnError(Exception e);
}
