// Stand-in for the Facebook Android SDK (not served by any registry here): the signed-in Facebook user.
package com.facebook.model;

public interface GraphUser {
	/**
	 * Only the id, while the SDK's GraphUser also gives name fields.
	 */
	String getId();
}
