// Stand-in for the QuickBlox Android SDK and its server: push environments.
package com.quickblox.module.messages.model;

public enum QBEnvironment {
	/**
	 * The SDK also has DEVELOPMENT.
	 */
	PRODUCTION
}
