// Stand-in for the QuickBlox Android SDK and its server: receiver of chat messages.
package com.quickblox.module.chat.listeners;

import org.jivesoftware.smack.packet.Message;

public interface ChatMessageListener {
	void processMessage(Message message);

	boolean accept(Message.Type type);
}
