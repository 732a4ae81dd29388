/*
 * Runs a background Android service that logs in to the QuickBlox chat, keeps one private chat
 * open, sends text to an opponent, and stores each incoming chat message in the local notes
 * database before announcing it by ordered broadcast. reConnect reads the user id and password
 * from default shared preferences and logs in with its own SessionListener. That listener's
 * success handler creates the chat and registers this service as its message listener, and only
 * then does sendMessage reach the network. friendId is shared state: sendMessage(int, String) sets
 * it, and every status note written on login, disconnect or failure is filed under it.
 */
package com.car.chat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quickblox.internal.core.exception.BaseServiceException;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class ChatService extends Service implements Chat, ChatMessageListener,
		SessionListener {
	/**
	 * Set to true on a successful login, once the chat exists and this service listens to it.
	 */
	public boolean ready;
	private final IBinder mBinder = new MyBinder();
	private QBPrivateChat chat;
	private QBUser me;
	private SharedPreferences prefs;
	/**
	 * myprivateid is read again from preferences on each reConnect and each incoming message.
	 * friendId is the last opponent passed to sendMessage(int, String) and is 0 until then.
	 */
	private int myprivateid,friendId;

	/**
	 * Runs on every start request and tries a login when the chat service is not logged in.
	 * START_STICKY asks the system to recreate the service after it has been killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isLogin())
			reConnect();
		return START_STICKY;
	}

	public void onDestroy() {
		Toast.makeText(this, "destroy", Toast.LENGTH_LONG).show();
		// Detaches the listener and logs out before the service goes away.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * onBind returns this binder, and a client in the same process calls getService on it to reach
	 * this instance.
	 */
	public class MyBinder extends Binder {
		ChatService getService() {
			return ChatService.this;
		}
	}

	/**
	 * True only when a successful login has created a chat and that chat reports a live
	 * connection.
	 */
	public boolean isConnect() {
		return (chat != null) && chat.isConnected();
	

	}

	public boolean isLogin() {
		return QBChatService.getInstance().isLoggedIn();
	}

	// implement actually 1 on 1 chat, need to add option for group chatting
	public void sendMessage(int opponentID, String message)
			throws XMPPException {
		
		// Stored so that sendMessage(String) and the status notes refer to this opponent.
		this.friendId=opponentID;
		if (chat != null) {
			chat.sendMessage(opponentID, message);
		}
		else{
			// Without a chat the message is not sent; instead a note reading "chat is null" is
			// stored under the opponent, with both times in seconds.
			NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
			mDbHelper.open();
			mDbHelper.createNote(1,friendId,
					"chat is null", System.currentTimeMillis() / 1000L, 0,
					System.currentTimeMillis() / 1000L);
			mDbHelper.close();
		}

	}

	@Override
	public void sendMessage(String message) throws XMPPException {
		if (chat != null) {
			// Addresses friendId, the last opponent given to sendMessage(int, String).
			chat.sendMessage(friendId, message);
		}
	}

	@Override
	public void release() {
		if (chat != null) {
			chat.removeChatMessageListener(this);
		}
		// The logout runs even when no chat was ever created.
		QBChatService.getInstance().logout();

	}

	@Override
	public void processMessage(Message message) {
		// prefs is loaded by reConnect. A missing id (-1) makes the message ignored.
		myprivateid=prefs.getInt("userid",-1);
		if(myprivateid>-1){
			// A message is kept only when its recipient address contains the decimal text of the
			// user's own id.
			if (message.getTo().contains(Integer.toString(myprivateid))) {
				// body format: text_time_senderid_sendername
				String body = message.getBody();
				if (body == null)
					return;
				// Example: "hi_100_42_x" gives text "hi", send time 100, sender 42 and name "x".
				// The text and the name may hold "_" themselves.
				String[] splited = Consts.splitMessage(body);
				// A body with fewer than four fields is not in the expected format and is dropped.
				if (splited.length < 4)
					return;
				Integer senderId;
				Long sentTime;
				// A sender id or time that is not numeric drops the message instead of throwing
				// out of the listener.
				try {
					senderId = Integer.valueOf(splited[2]);
					sentTime = Long.valueOf(splited[1]);
				} catch (NumberFormatException e) {
					return;
				}
				NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
				mDbHelper.open(); // open database for updating
				// insert into database

				// private chat

				long msgid = mDbHelper
						.createNote(1, senderId, splited[0],
								System.currentTimeMillis() / 1000L, 0,
								sentTime);

				// The broadcast and the user row are written only when the insert returned a
				// positive row id.
				if (msgid > 0) {
					Intent i = new Intent("com.car.chat.GOT_PUSH");
					i.putExtra(Consts.MSG, splited[0]);
					// TIME carries the local receive time in seconds as a string, while the stored
					// note also keeps the sender's time.
					i.putExtra(Consts.TIME,
							Long.toString(System.currentTimeMillis() / 1000L));
					i.putExtra(Consts.USERID, senderId);
					i.putExtra(Consts.NAME, splited[3]);

					// An ordered broadcast reaches the receivers one at a time in priority order.
					sendOrderedBroadcast(i, null);
					// update users table

					mDbHelper
							.createUser(senderId, splited[3],
									"", "", "", 0);
				}

				mDbHelper.close(); // close after updating database
			}
		}
	}

	@Override
	public boolean accept(Message.Type messageType) {
		// Only the chat message type is accepted; every other type returns false.
		switch (messageType) {
		case chat:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onDisconnect() {
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mDbHelper.createNote(1,friendId,
				"onDisconnect", System.currentTimeMillis() / 1000L, 0,
				System.currentTimeMillis() / 1000L);
		mDbHelper.close();
		Toast.makeText(this, "disconnect", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDisconnectOnError(Exception ex) {
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mDbHelper.createNote(1,friendId,
				"onDisconnectEr"+ex.toString() , System.currentTimeMillis() / 1000L, 0,
				System.currentTimeMillis() / 1000L);
		mDbHelper.close();
		Toast.makeText(this, "login error" + ex.toString(), Toast.LENGTH_LONG)
				.show();
		// After the error is logged, a new login is attempted right away.
		reConnect();
	}

	@Override
	public void onLoginError() {
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mDbHelper.createNote(1,friendId,
				"onLoginError" , System.currentTimeMillis() / 1000L, 0,
				System.currentTimeMillis() / 1000L);
		mDbHelper.close();
		Toast.makeText(this, "login error", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onLoginSuccess() {

		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mDbHelper.createNote(1,friendId,
				"onLoginSuccess" , System.currentTimeMillis() / 1000L, 0,
				System.currentTimeMillis() / 1000L);
		mDbHelper.close();
		
		Toast.makeText(this, "login suc", Toast.LENGTH_LONG).show();

		// Creates the private chat and attaches this service so that incoming messages reach
		// processMessage.
		chat = (QBPrivateChat) QBChatService.getInstance().createChat();
		chat.addChatMessageListener(this);
		ready = true;

	}

	public void reConnect() {
		// Loads the preferences here, and processMessage reads them later.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		myprivateid=prefs.getInt(Consts.USERID, -1);
		// Does nothing when no user id is stored (-1) or when a chat is already connected.
		if (myprivateid>-1&&!isConnect()) {
			//if got value and not connected reconnect
			Toast.makeText(this, "reconect", Toast.LENGTH_LONG).show();
			// An existing chat is detached and logged out before the new login starts.
			if (chat != null) {
				release();
			}

			String password = prefs.getString(
					Consts.PASSWORD, "");

			// If fetching the token throws, the login goes ahead with the empty password.
			if (password.length() == 0) {
				// no stored password, use the session token instead
				try {
					password = QBAuth.getBaseService().getToken();
				} catch (BaseServiceException e) {
					e.printStackTrace();
				}
			}
			me = new QBUser();
			me.setId(myprivateid);
			me.setPassword(password);

			// The login uses its own listener, whose handlers mirror this service's
			// SessionListener methods. Its success handler creates the chat.
			QBChatService.getInstance().loginWithUser(me,
					new SessionListener() {

						@Override
						public void onLoginSuccess() {
							NotesDbAdapter mDbHelper = new NotesDbAdapter(ChatService.this);
							mDbHelper.open();
							mDbHelper.createNote(1,friendId,
									"onLoginSuccess" , System.currentTimeMillis() / 1000L, 0,
									System.currentTimeMillis() / 1000L);
							mDbHelper.close();
							
							Toast.makeText(ChatService.this, "login suc", Toast.LENGTH_LONG).show();
							chat = (QBPrivateChat) QBChatService
									.getInstance().createChat();
							chat.addChatMessageListener(ChatService.this);
							ready = true;

						}

						@Override
						public void onLoginError() {
							NotesDbAdapter mDbHelper = new NotesDbAdapter(ChatService.this);
							mDbHelper.open();
							mDbHelper.createNote(1,friendId,
									"onLoginError" , System.currentTimeMillis() / 1000L, 0,
									System.currentTimeMillis() / 1000L);
							mDbHelper.close();
							Toast.makeText(ChatService.this, "login error", Toast.LENGTH_LONG).show();

						}

						@Override
						public void onDisconnect() {
							NotesDbAdapter mDbHelper = new NotesDbAdapter(ChatService.this);
							mDbHelper.open();
							mDbHelper.createNote(1,friendId,
									"onDisconnect" , System.currentTimeMillis() / 1000L, 0,
									System.currentTimeMillis() / 1000L);
							mDbHelper.close();
							
							Toast.makeText(ChatService.this, "disconnect", Toast.LENGTH_LONG).show();

						}

						@Override
						public void onDisconnectOnError(Exception ex) {
							NotesDbAdapter mDbHelper = new NotesDbAdapter(ChatService.this);
							mDbHelper.open();
							mDbHelper.createNote(1,friendId,
									"onDisconnectEr"+ex.toString() , System.currentTimeMillis() / 1000L, 0,
									System.currentTimeMillis() / 1000L);
							mDbHelper.close();
							Toast.makeText(ChatService.this, "login error" + ex.toString(), Toast.LENGTH_LONG).show();
							// An error disconnect starts another reConnect, which again checks the
							// stored id and the connection first.
							reConnect();

						}
					});
			Toast.makeText(this, "reconect2"+"_"+myprivateid, Toast.LENGTH_LONG).show();

		}

	}

}
