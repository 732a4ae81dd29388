// Stand-in for the QuickBlox Android SDK and its server: social sign-in providers.
package com.quickblox.module.auth.model;

public enum QBProvider {
	/**
	 * The SDK also has TWITTER.
	 */
	FACEBOOK
}
