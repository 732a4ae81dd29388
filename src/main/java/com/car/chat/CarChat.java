/*
 * Keeps one QuickBlox chat session for the whole app. It reads the stored user id and password
 * from default SharedPreferences, falling back to the session token when the password is empty,
 * and logs in. Login results come back through the SessionListener callbacks. A successful login
 * creates the private chat, registers the message and packet listeners, starts auto presence and
 * builds the roster whose presence events fill the statuses map. Incoming messages are stored
 * through NotesDbAdapter and announced by ordered broadcast. onCreate must run first, since it
 * sets the singleton and builds the packet listener.
 */
package com.car.chat;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.quickblox.internal.core.exception.BaseServiceException;
import com.quickblox.internal.core.helper.ToStringHelper;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.objects.MessageExtension;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class CarChat extends Application implements Chat, ChatMessageListener,
		SessionListener {

	/**
	 * Set true only at the end of the onLoginSuccess thread, after the chat and roster exist;
	 * onCreate sets it false.
	 */
	public boolean ready;
	/**
	 * Assigned in onCreate; used as the chat message listener and as the database context in
	 * processMessage.
	 */
	private static CarChat singleton;
	/**
	 * Activity whose UI thread dismisses mProgressDialog in the session callbacks; set by
	 * reConnect and forrceReConnect.
	 */
	private Activity contex;
	private ProgressDialog mProgressDialog;
	private SmackAndroid smackAndroid;

	/**
	 * Only stored and returned through setActive and isActive; no other code here reads it.
	 */
	private boolean active;

	/**
	 * Recipient remembered by the two-argument sendMessage and reused by the one-argument one; 0
	 * until the first call.
	 */
	private int friendId;
	
	/**
	 * Credentials built on every login path and reused by retryConect and onDisconnectOnError, so
	 * those two need a prior connect.
	 */
	private QBUser me;

	/**
	 * Non-null from login success until release; sending and isConnect check it.
	 */
	private QBPrivateChat chat;

	private SharedPreferences prefs;
	
	/**
	 * Re-read from preferences on each use; -1 means no stored user, and every login path then
	 * does nothing.
	 */
	private int myprivateid;

	private QBChatRoster qbChatRoster;

	/**
	 * Concurrent map because the roster listener writes it on the chat thread while
	 * isOpponentOnline reads it elsewhere.
	 */
	private Map<String, Boolean> statuses;

	/**
	 * Built in onCreate and registered with the chat service only after login succeeds.
	 */
	private PacketListener packetListener;

	/**
	 * Does nothing without a stored id or when already logged in. If the token fetch throws, the
	 * password stays empty and login is still attempted.
	 */
	public void connect() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myprivateid = prefs.getInt("userid", -1);
		if (myprivateid > -1 && !isLogin()) {
			String password = prefs.getString(Consts.PASSWORD, "");
			if (password.length() == 0) {
				try {
					password = QBAuth.getBaseService().getToken();
				} catch (BaseServiceException e) {
					e.printStackTrace();
				}
			}
			me = new QBUser();
			me.setId(myprivateid);
			me.setPassword(password);
			loginInBackground();
		}
	}

	/**
	 * The login call runs off the caller's thread; its result arrives through onLoginSuccess or
	 * onLoginError.
	 */
	private void loginInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				QBChatService.getInstance().loginWithUser(me, CarChat.this);
			}
		}).start();
	}
	
	/**
	 * True only once a chat object exists and is connected, which is stricter than isLogin.
	 */
	public boolean isConnect() {
		return chat != null && chat.isConnected();
	}

	public boolean isLogin() {
		return QBChatService.getInstance().isLoggedIn();
	}

	/**
	 * Wraps the body in a chat message with the extension from createMsgWithAdditionalInfo. The
	 * params map is empty, so the additional value is an empty string. The message is dropped if
	 * there is no chat yet.
	 */
	public void sendMessage(int userlastname, String body)
			throws XMPPException {
		this.friendId = userlastname;
		Map<String, Object> params = new HashMap<String, Object>();
		Message message = createMsgWithAdditionalInfo(userlastname, body, params);
		if (chat != null) {
			chat.sendMessage(message);
		}
	}

	@Override
	public void sendMessage(String text) throws XMPPException {
		if (chat != null) {
			chat.sendMessage(friendId, text);
		}
	}

	/**
	 * Order matters: announce unavailable, stop auto presence, empty the roster, detach the
	 * listener, then log out. An IllegalStateException from presence is ignored so cleanup
	 * continues. A NullPointerException, such as from a roster that was never built, ends the
	 * method silently before logout.
	 */
	@Override
	public void release() {
		try {
			Presence presenceback = new Presence(Presence.Type.unavailable);
			try {
				QBChatService.getInstance().sendCustomPresence(presenceback);
				QBChatService.getInstance().stopAutoSendPresence();
			} catch (IllegalStateException ex) {
			}

			for (Integer e : qbChatRoster.getUsersId()) {
				qbChatRoster.removeUserFromRoster(e);
			}

			if (chat != null) {
				chat.removeChatMessageListener(this);
				chat = null;
			}

			QBChatService.getInstance().logout();
		} catch (NullPointerException e) {
		}

	}

	/**
	 * Accepts the message only when the recipient address contains the stored id as a substring.
	 * The sender id is the text before the first dash, so a from value of "42-…" gives 42. The
	 * note is stored with the current Unix seconds. The broadcast and user update happen only when
	 * the insert returns a positive row id.
	 */
	@Override
	public void processMessage(Message message) {
		myprivateid = prefs.getInt("userid", -1);
		if (myprivateid > -1 && message.getTo().contains(Integer.toString(myprivateid))) {
			// body format: text_id_senderId_senderName
			String[] parts = Consts.splitMessage(message.getBody());
			int senderId = Integer.valueOf(message.getFrom().split("-")[0]);
			NotesDbAdapter mDbHelper = new NotesDbAdapter(CarChat.singleton);
			mDbHelper.open();
			long rowId = mDbHelper.createNote(1, senderId, parts[0],
					System.currentTimeMillis() / 1000, 0, Long.valueOf(parts[1]));
			if (rowId > 0) {
				Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
				responseIntent.putExtra("msg", parts[0]);
				responseIntent.putExtra("time",
						Long.toString(System.currentTimeMillis() / 1000));
				responseIntent.putExtra("userid", senderId);
				responseIntent.putExtra(Consts.NAME, parts[3]);
				sendOrderedBroadcast(responseIntent, null);
				// поправить юзера
				mDbHelper.createUser(senderId, parts[3], "", "", "",
						0);
			}
			mDbHelper.close();
		}
	}

	/**
	 * Headline, error and any other types are rejected, so processMessage never sees them.
	 */
	@Override
	public boolean accept(Message.Type type) {
		switch (type) {
		case normal:
		case chat:
		case groupchat:
			return true;
		default:
			return false;
		}
	}

	public static CarChat getInstance() {
		return singleton;
	}

	/**
	 * Writes the Wi-Fi sleep policy system setting so Wi-Fi stays on. It sets up ImageLoader with
	 * an unlimited disc cache in a cache directory named after the app, with hash-code file names.
	 * The packet listener is built here so it exists before onLoginSuccess registers it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		statuses = new ConcurrentHashMap<String, Boolean>();
		active = false;
		smackAndroid = SmackAndroid.init(this);

		ContentResolver cr = this.getContentResolver();
		Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		ready = false;
		singleton = this;

		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), getResources().getString(
						R.string.app_name));
		ImageLoaderConfiguration config1 = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();

		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoader.getInstance().init(config1);
		initNotMsgListener();
	}

	/**
	 * Does its work on a new thread. It creates the chat, attaches the listeners, starts presence
	 * with an interval of 45 and builds the roster, and only then sets ready and dismisses any
	 * dialog on contex's UI thread.
	 */
	@Override
	public void onLoginSuccess() {
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					chat = QBChatService.getInstance().createChat();
					chat.addChatMessageListener(CarChat.singleton);
					QBChatService.getInstance().addNotMessageListener(
							packetListener);
					QBChatService.getInstance().startAutoSendPresence(45);

					initRoster();

					ready = true;
					
					if (contex != null) {
						contex.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
							}
						});}
				}
			}).start();
		}
	}

	/**
	 * Only dismisses the dialog and logs; unlike onDisconnectOnError it does not retry.
	 */
	@Override
	public void onLoginError() {
		if (contex != null) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				contex.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						Log.d("carchat app", "login error");
					}
				});
			}
		}).start();
		}
	}

	/**
	 * The background thread only hops to the UI thread to close the dialog; session fields are
	 * left untouched.
	 */
	@Override
	public void onDisconnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (contex != null) {
					contex.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					});}
			}
		}).start();
	}

	/**
	 * Dismisses the dialog, then logs in again at once with the stored credentials on the
	 * callback's own thread.
	 */
	@Override
	public void onDisconnectOnError(Exception ex) {
		if (contex != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					contex.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					});
				}
			}).start();
		}
		QBChatService.getInstance().loginWithUser(me, CarChat.this);
	}

	/**
	 * Acts only with a stored id and no live chat. It shows a non-cancelable dialog when given an
	 * activity and logs out any old session before logging in again in the background.
	 */
	public void reConnect(Activity context) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			myprivateid = prefs.getInt("userid", -1);
			if (myprivateid > -1 && !isConnect()) {
				
				if (context != null) {
					contex = context;
					mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage(getResources().getString(R.string.loadingnow));
					mProgressDialog.show();
				}
				
				if (chat != null) {QBChatService.getInstance().logout();
				}
				String password = prefs.getString(Consts.PASSWORD, "");
				if (password.length() == 0) {
					try {
						password = QBAuth.getBaseService().getToken();
					} catch (BaseServiceException e) {
						e.printStackTrace();
					}
				}
				me = new QBUser();
				me.setId(myprivateid);
				me.setPassword(password);
				loginInBackground();
			}
	}
	
	/**
	 * Reuses the last credentials; login runs on the calling thread.
	 */
	public void retryConect() {
		QBChatService.getInstance().loginWithUser(me, CarChat.this);
	}

	/**
	 * Unlike reConnect, it skips the connected check and the logout. It always builds a dialog, so
	 * it needs a non-null activity.
	 */
	public void forrceReConnect(Activity context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myprivateid = prefs.getInt("userid", -1);
		if (myprivateid > -1) {
			contex = context;
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getResources().getString(R.string.loadingnow));
			mProgressDialog.show();
			String password = prefs.getString(Consts.PASSWORD, "");
			if (password.length() == 0) {
				try {
					password = QBAuth.getBaseService().getToken();
				} catch (BaseServiceException e) {
					e.printStackTrace();
				}
			}
			me = new QBUser();
			me.setId(myprivateid);
			me.setPassword(password);
			loginInBackground();
		}
	}

	/**
	 * Shows no dialog. It logs out any existing chat and logs in on the calling thread, so the
	 * caller blocks until the call returns.
	 */
	public void forrceReConnect2(Activity context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myprivateid = prefs.getInt("userid", -1);
		if (myprivateid > -1 ) {
			Log.d("carchat app", "force 2");
			if (chat != null) {QBChatService.getInstance().logout();
			}
			String password = prefs.getString(Consts.PASSWORD, "");
			if (password.length() == 0) {
				try {
					password = QBAuth.getBaseService().getToken();
				} catch (BaseServiceException e) {
					e.printStackTrace();
				}
			}
			me = new QBUser();
			me.setId(myprivateid);
			me.setPassword(password);
			Log.d("carchat app", "force 22");
			QBChatService.getInstance().loginWithUser(me, CarChat.this);
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Presence rule: a status text of "unavailable" (any case) or an unavailable type stores
	 * false; otherwise isAvailable() is stored. A null status skips the type check and takes the
	 * else branch. The key is the id before the first dash, such as "42".
	 */
	private void initRoster() {
		qbChatRoster = QBChatService.getInstance().registerRoster(
				new QBChatRoster.QBRosterListener() {
					@Override
					public void presenceChanged(Presence presence) {
						Log.i("carchatroster", "presence changeadd="+presence.getFrom()+" "+ presence.getType()+presence.isAvailable()+" "+presence.getStatus()+" "+presence.getMode());
					if (presence.getStatus() != null
								&& (presence.getStatus().equalsIgnoreCase(
										"unavailable")
										|| presence.getType().equals(
												Presence.Type.unavailable))) {
							statuses.put(presence.getFrom().split("-")[0],
									false);
					} else {
						statuses.put(presence.getFrom().split("-")[0],
									presence.isAvailable());
					}
					}

					@Override
					public void entriesAdded(Collection<String> arg0) {

						Log.i("carchatadd", "add=" + arg0.toString());
					}

					@Override
					public void entriesDeleted(Collection<String> arg0) {
					}

					@Override
					public void entriesUpdated(Collection<String> arg0) {
					}
				});
	}

	/**
	 * Automatically approves every subscribe request by sending subscribed back to the sender id
	 * parsed before the first dash; other presence types are only logged.
	 */
	private void initNotMsgListener() {
		packetListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				Log.i("carchatpacketlistner", "add= >>> " + packet.getFrom());
				if (packet instanceof org.jivesoftware.smack.packet.Presence) {
					Presence presence = (Presence) packet;
					Presence.Type type = presence.getType();
					if (type.equals(Presence.Type.subscribe)) {

						// Send a response
						Presence presenceback = new Presence(
								Presence.Type.subscribed);
						QBChatService.getInstance().sendPresenceToUser(
								presenceback,
								Integer.valueOf(presence.getFrom().split("-")[0]));
					}
				
					
					
					Log.i("carchatpacketlistner", "add= >>> " + type);

				}
			}

		};

	}

	/**
	 * Params are joined with "&amp;" into the additional value. If the token fetch throws, the
	 * later values are never set, but the extension is still attached.
	 */
	private Message createMsgWithAdditionalInfo(int opponentId, String text,
			Map<?, ?> params) {

		// Create Message
		Message message = new Message(QBChatUtils.getChatLoginFull(opponentId),
				Message.Type.chat);

		// Prepare additionalInfo string with params of message
		String additionalInfo = ToStringHelper.toString(params, "", "&amp;");

		// Add extension packet with additional info to Message
		MessageExtension extension = new MessageExtension("quickblox", "");

		try {
			extension.setValue("token", QBAuth.getBaseService().getToken());
			extension.setValue("class_name", "Message");
			extension.setValue("additional", additionalInfo);
		} catch (BaseServiceException e) {
			e.printStackTrace();
		}

		message.addExtension(extension);

		// Set message body
		message.setBody(text);

		return message;
	}

	/**
	 * Does nothing until the roster exists and the service is logged in; an XMPPException is only
	 * printed.
	 */
	public void createEntry(int newfriendid, String person) {

		try {
			if (qbChatRoster != null && QBChatService.getInstance().isLoggedIn()) {
			qbChatRoster.createEntry(newfriendid, person, null);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also drops the cached status, so isOpponentOnline returns false for this id afterwards.
	 */
	public void removeEntry(int newfriendid) {
		qbChatRoster.removeUserFromRoster(newfriendid);
		String opponent = Integer.toString(newfriendid);
		statuses.remove(opponent);
	}

	/**
	 * Assumes the roster is built and already holds an entry for this id.
	 */
	public RosterPacket.ItemStatus checkEntry(int newfriendid) {
		return	qbChatRoster.getEntry(newfriendid).getStatus();
	}
	
	/**
	 * Ids never seen in a presence event count as offline.
	 */
	public boolean isOpponentOnline(int opponentId) {
		String opponent = Integer.toString(opponentId);
		return (statuses.get(opponent) != null && statuses.get(opponent));
	}

}
