// Stand-in for the QuickBlox Android SDK and its server: Smack's set-up on Android (nothing to set up here).
package com.quickblox.module.chat.smack;

import android.content.Context;

public class SmackAndroid {
	public static SmackAndroid init(Context context) {
		// Ignores the context and sets nothing up.
		return new SmackAndroid();
	}
}
