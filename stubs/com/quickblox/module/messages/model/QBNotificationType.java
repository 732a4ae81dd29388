// Stand-in for the QuickBlox Android SDK and its server: kinds of notification.
package com.quickblox.module.messages.model;

public enum QBNotificationType {
	/**
	 * The SDK also has EMAIL.
	 */
	PUSH
}
