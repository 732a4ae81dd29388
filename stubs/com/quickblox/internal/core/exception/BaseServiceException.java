// Stand-in for the QuickBlox Android SDK and its server: request made without a session.
package com.quickblox.internal.core.exception;

public class BaseServiceException extends Exception {
	public BaseServiceException(String message) {
		super(message);
	}
}
