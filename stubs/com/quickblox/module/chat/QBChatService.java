// Stand-in for the QuickBlox Android SDK and its server: the chat connection (one logged-in user at a time).
package com.quickblox.module.chat;

import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Presence;

public class QBChatService {
	private static final QBChatService INSTANCE = new QBChatService();

	public static QBChatService getInstance() {
		return INSTANCE;
	}

	public void loginWithUser(QBUser user, SessionListener listener) {
		QBBackend.chatLogin(user, listener);
	}

	public boolean isLoggedIn() {
		return QBBackend.chatUser() != null;
	}

	public void logout() {
		QBBackend.chatLogout();
	}

	public QBPrivateChat createChat() {
		return new QBPrivateChat(QBBackend.chatConnection());
	}

	public void sendCustomPresence(Presence presence) {
		// Only checks login; sends no presence, unlike the SDK.
		QBBackend.chatUserOrFail();
	}

	public void startAutoSendPresence(int intervalSeconds) {
		// Checks login only; unlike the SDK, ignores the interval and starts no periodic presence.
		QBBackend.chatUserOrFail();
	}

	public void stopAutoSendPresence() {
		QBBackend.chatUserOrFail();
	}

	public void sendPresenceToUser(Presence presence, int userId) {
		QBBackend.sendPresence(presence, userId);
	}

	public void addNotMessageListener(PacketListener listener) {
		QBBackend.addPacketListener(listener);
	}

	public QBChatRoster registerRoster(QBChatRoster.QBRosterListener listener) {
		return new QBChatRoster(QBBackend.registerRoster(listener));
	}
}
