// Stand-in for the QuickBlox Android SDK and its server: answer of a request.
package com.quickblox.core;

import com.quickblox.core.result.Result;

public interface QBCallback {
	void onComplete(Result result);

	void onComplete(Result result, Object context);
}
