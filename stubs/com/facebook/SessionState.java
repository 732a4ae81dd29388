// Stand-in for the Facebook Android SDK (not served by any registry here): the states a Session reports.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's CREATED and OPENING states.
	 */
	OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
