// Stand-in for the QuickBlox Android SDK and its server: chat addresses.
package com.quickblox.module.chat.utils;

import com.quickblox.internal.core.server.QBBackend;

public class QBChatUtils {
	public static String getChatLoginFull(int userId) {
		return QBBackend.chatAddress(userId);
	}
}
