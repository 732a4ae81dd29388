/*
 * Holds a logged-in XMPP connection to the QuickBlox chat server for other code to share. Each
 * constructor call stores the credentials and makes the new object the one getInstance returns.
 * startChat then connects and logs in on a new thread and sets ready. getConnection returns null
 * until that thread has created the connection, and without one the presence updates send nothing
 * and destroy does nothing.
 */
package com.car.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class MyConnection {

	public static final String CHAT_SERVER = "chat.quickblox.com";

	public boolean ready = false;

	private static MyConnection instance;

	private XMPPConnection connection;

	private ConnectionConfiguration config;

	private String chatLogin;

	private String password;
	

	// ==========================================================================
	//
	// CONSTRUCTOR
	//
	// ==========================================================================
	public MyConnection(String chatLogin, String password) {

		this.chatLogin = chatLogin;
		this.password = password;
		// The most recently constructed object replaces any earlier instance.
		instance = this;
	}

	public static MyConnection getInstance() {
		// Null until the constructor has run at least once.
		return instance;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public void startChat() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Connection.DEBUG_ENABLED = false;
				config = new ConnectionConfiguration(CHAT_SERVER);
				// Assigned on the background thread, so callers may briefly still see null after
				// startChat returns.
				connection = new XMPPConnection(config);
				MyConnection.this.connect();
			}
		}).start();
	}

	private void connect() {
		try {
			connection.connect();
			connection.login(chatLogin, password);
			// Stays false when connect or login throws.
			ready = true;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	public void sendUnavailable() {
		Presence p = new Presence(Presence.Type.unavailable);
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
				if (connection != null) {
					connection.sendPacket(params[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return MyConnection.this.connection != null ? true : false;
		}
	}

	public void destroy() {
		if (connection != null) {
			if (connection.isConnected()) {
				// Only an open connection is disconnected; the object and ready keep their state.
				connection.disconnect();
			}
		}
	}
}
