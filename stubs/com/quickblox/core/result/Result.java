// Stand-in for the QuickBlox Android SDK and its server: outcome of a request, with an HTTP-like status.
package com.quickblox.core.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Result {
	private final int statusCode;
	private final List<String> errors;

	public Result(int statusCode, String... errors) {
		this.statusCode = statusCode;
		this.errors = new ArrayList<String>(Arrays.asList(errors));
	}

	public boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public List<String> getErrors() {
		return errors;
	}
}
