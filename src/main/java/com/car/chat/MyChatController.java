/*
 * Manages one XMPP chat with a single friend on the QuickBlox chat server using Smack. The
 * constructor stores the login and password. startChat then builds the connection on a new thread,
 * logs in, opens a chat to the friend, asks for the friend's presence and sets ready. Incoming
 * messages, on that chat or any chat the friend starts, go to the registered
 * OnMessageReceivedListener. sendMessage, the presence senders and destroy all use the connection
 * that startChat creates, so it must have run first.
 */
package com.car.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class MyChatController {

	public static final String CHAT_SERVER = "chat.quickblox.com";

	/**
	 * Set to true after a successful login in connect or reconnect, and stays false if the login
	 * throws.
	 */
	public boolean ready = false;

	/**
	 * Created on startChat's thread and read by the other methods; null until then.
	 */
	private XMPPConnection connection;
	private ConnectionConfiguration config;
	private ChatManager chatManager;

	private org.jivesoftware.smack.Chat chat;

	private Roster roster;

	private String chatLogin;
	private String friendLogin;
	private String password;

	// ==========================================================================
	//
	// CONSTRUCTOR
	//
	// ==========================================================================
	public MyChatController(String chatLogin, String password) {

		this.chatLogin = chatLogin;
		this.password = password;
	}

	// ==========================================================================
	//
	// PUBLIC METHODS
	//
	// ==========================================================================

	/** Send message to server */
	public int sendMessage(String message) {
		try {
			// With no chat yet, nothing is sent; every path of this method returns 0.
			if (chat != null) {
				if (!connection.isConnected()) {
					// Connects and logs in again before sending when the connection has dropped.
					reconnect();
				}
				chat.sendMessage(message);
				return 0;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			String istr = ex.getMessage();
			// Only for this exact message does it reconnect (without logging in again) and retry
			// the send once; any other IllegalStateException is only logged.
			if (istr.equalsIgnoreCase("not connected to server.")) {
				try {
					connection.connect();
					chat.sendMessage(message);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Start chat with another user */
	public void startChat(String buddyLogin) {
		this.friendLogin = buddyLogin;
		// The network work runs off the calling thread, so startChat returns before the connection
		// is ready.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Connection.DEBUG_ENABLED = false;
				config = new ConnectionConfiguration(CHAT_SERVER);
				connection = new XMPPConnection(config);
				MyChatController.this.connect();
			}
		}).start();
	}

	private void reconnect() {
		try {
			connection.connect();
			connection.login(chatLogin, password);
			ready = true;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		try {
			connection.connect();
			connection.login(chatLogin, password);

			chatManager = connection.getChatManager();
			// Outgoing chat with the friend; its incoming messages reach messageListener.
			chat = chatManager.createChat(friendLogin, messageListener);
			/** Subscribe to the friend's presence */
			Presence setPresence = new Presence(Presence.Type.subscribe);
			setPresence.setTo(friendLogin);
			// Subscription request asking to receive the friend's presence updates.
			connection.sendPacket(setPresence);
			roster = connection.getRoster();
			/**
			 * Handle chats started by the friend user
			 */
			chatManager.addChatListener(chatManagerListener);
			ready = true;

		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	public interface OnMessageReceivedListener {
		void onMessageReceived(org.jivesoftware.smack.packet.Message message);
	}

	private OnMessageReceivedListener onMessageReceivedListener;

	private ChatManagerListener chatManagerListener = new ChatManagerListener() {
		@Override
		public void chatCreated(org.jivesoftware.smack.Chat chat,
				boolean createdLocally) {
			// Attaches the shared listener to each new chat, so chats the friend opens deliver
			// their messages through the same path.
			chat.addMessageListener(messageListener);
		}
	};

	private MessageListener messageListener = new MessageListener() {
		@Override
		public void processMessage(org.jivesoftware.smack.Chat chat,
				org.jivesoftware.smack.packet.Message message) {
			String fs = message.getFrom();
			String [] splited = fs.split("@");
			String from = splited[0];
			String to = message.getTo().split("@")[0];

			// With no listener registered, the message is dropped.
			if (MyChatController.this.onMessageReceivedListener != null) {
				MyChatController.this.onMessageReceivedListener
						.onMessageReceived(message);
			}
		}
	};

	public OnMessageReceivedListener getOnMessageReceivedListener() {
		return onMessageReceivedListener;
	}

	public void setOnMessageReceivedListener(
			OnMessageReceivedListener onMessageReceivedListener) {
		this.onMessageReceivedListener = onMessageReceivedListener;
	}

	public void sendUnavailable() {
		Presence p = new Presence(Presence.Type.unavailable);
		// Sent through an AsyncTask, so the send happens off the caller's thread.
		new SendStatusUpdate().execute(new Presence[] { p });

	}

	public void sendAvailable() {
		Presence p = new Presence(Presence.Type.available);
		new SendStatusUpdate().execute(new Presence[] { p });
	}

	private class SendStatusUpdate extends AsyncTask<Presence, Boolean, Object> {

		@Override
		protected Boolean doInBackground(Presence... params) {
			try {
				// With no connection nothing is sent, and the result below is false.
				if (connection != null) {
					connection.sendPacket(params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// True only when a connection exists and sendPacket threw nothing.
			return MyChatController.this.connection != null ? true : false;
		}
	}

	public void destroy() {
		if (connection != null) {
			// Disconnects only an open connection; a call before startChat, or a repeated call,
			// does nothing.
			if (connection.isConnected()) {
				connection.disconnect();
			}
		}
	}
}
