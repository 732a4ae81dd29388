// Stand-in for the QuickBlox Android SDK and its server: one-to-one chat over the connection it was made on.
package com.quickblox.module.chat.xmpp;

import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Where the SDK chats over an XMPP connection, each method here hands its work to QBBackend
 * instead.
 */
public class QBPrivateChat {
	private final int connection;

	public QBPrivateChat(int connection) {
		this.connection = connection;
	}

	public boolean isConnected() {
		return QBBackend.isConnected(connection);
	}

	public void sendMessage(int userId, String body) throws XMPPException {
		Message message = new Message(QBChatUtils.getChatLoginFull(userId), Message.Type.chat);
		message.setBody(body);
		sendMessage(message);
	}

	public void sendMessage(Message message) throws XMPPException {
		QBBackend.sendMessage(connection, message);
	}

	public void addChatMessageListener(ChatMessageListener listener) {
		QBBackend.addChatListener(connection, listener);
	}

	public void removeChatMessageListener(ChatMessageListener listener) {
		QBBackend.removeChatListener(listener);
	}
}
