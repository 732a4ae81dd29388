// Stand-in for the QuickBlox Android SDK and its server: a callback that ignores both answers.
package com.quickblox.core;

import com.quickblox.core.result.Result;

public class QBCallbackImpl implements QBCallback {
	@Override
	public void onComplete(Result result) {
	}

	@Override
	public void onComplete(Result result, Object context) {
	}
}
