/*
 * Runs a one-to-one chat screen with a single opponent, who is identified by the "userid" intent
 * extra. Messages are kept in a local database through NotesDbAdapter, and the list is redrawn
 * from it. Outgoing text goes over CarChat, and also as a push event when the direct send threw or
 * the opponent is not online; it is then stored remotely as a "Message" custom object and locally
 * as a note. A broadcast receiver, registered only between onStart and onStop, reloads the list
 * when a push from the current opponent arrives. When the intent lacks car details, the activity
 * itself is the callback for a "car" lookup whose result is written to the user table.
 */
package com.car.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.messages.model.QBNotificationType;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;

public class ChatActivity extends MenuActivity implements QBCallback {
	private CarChat chat;
	/**
	 * Holds the last push body so the asynchronous callback in sendPush can read its timestamp
	 * after the call returns.
	 */
	private String lastmsg;
	/**
	 * Set to 2 before each send and to 0 when the direct chat send threw; the sendPush callback
	 * reads it to decide whether to mark the stored note's delivery.
	 */
	private int status;
	private String myName, imagelink, carnumber, carmodel;
	private QBUser friend; // The opponent user.
	private int friendid;
	private NotesDbAdapter mDbHelper;
	private Cursor mNotesCursor;
	private TextView meLabel;
	private TextView friendLabel;
	private EditText messageText;
	private ListView messagesContainer;
	private Button sendMessageButton;
	private ChatAdapter adapter;
	private int myprivateid;
	private SharedPreferences prefs;

	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Compares the "userid" extra, 0 when absent, with the current opponent; pushes from anyone
	 * else are left untouched for other receivers.
	 */
	final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int fromId = intent.getIntExtra("userid", 0);

			if (friendid == fromId) {
				showAll();

				// Failures to play the sound are swallowed so that the broadcast is still aborted
				// below.
				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
				}

				// Stops the ordered broadcast here, so receivers with a lower priority than the 2
				// set in onStart do not get this push.
				this.abortBroadcast();
			}
		}
	};

	// Listener for pressing "send" button.
	private View.OnClickListener onSendMessageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMessage();
		}
	};

	/**
	 * Releases the two locks that onCreate creates and acquires.
	 */
	public void onDestroy() {
		wakeLock.release();
		wifiLock.release();
		super.onDestroy();
	};

	@Override
	protected void onStop() {
		// Pairs with registerReceiver in onStart, so pushes are consumed only while the screen is
		// started.
		unregisterReceiver(mBroadcastReceiver);

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter("com.car.chat.GOT_PUSH");
		filter.setPriority(2);
		registerReceiver(mBroadcastReceiver, filter);

	}

	/**
	 * Rebuilds the whole list rather than appending: it clears the adapter, then reads columns 1,
	 * 2 and 3 of each row as text, side and time in seconds. A side of 0 gives leftSide true, the
	 * same flag showMessage gets for freshly sent messages. A stored time of 1500 becomes
	 * 1,500,000 ms for the Date.
	 */
	private void showAll() {
		// showing all saved messages: open the database and fetch all
		// messages exchanged with the friend.
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mNotesCursor = mDbHelper.fetchMessages(friend.getId());
		adapter.clear();
		while (mNotesCursor.moveToNext()) {
			String msg = mNotesCursor.getString(1);
			int side = mNotesCursor.getInt(2);
			long time = mNotesCursor.getLong(3);
			ChatMessage cm = new ChatMessage(msg, new Date(time * 1000),
					(side == 0));
			adapter.add(cm);
		}
		mNotesCursor.close();
		mDbHelper.close();
		adapter.notifyDataSetChanged();
		scrollDown();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears every pending notification of the app once the chat is in front.
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		// showing all saved messages

		showAll();

	}

	/**
	 * Switches a reused activity to the opponent named in the new intent: it rebuilds friend,
	 * registers the chat entry, resets that user's unread count and reloads. Car details and a
	 * predefined message in the new intent are not read here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		setIntent(intent);
		friend = new QBUser();
		friendid = getIntent().getIntExtra("userid", 0);
		friend.setId(friendid);
		friend.setFullName(getIntent().getStringExtra(Consts.NAME));
		friendLabel.setText(friend.getFullName());
		chat.createEntry(friendid, friend.getFullName());
		mDbHelper.open();
		mDbHelper.updateUserUnread(friendid, 0);
		mDbHelper.close();
		
		showAll();

	}

	/**
	 * Order matters: the locks are taken first, the adapter is attached before anything adds
	 * messages, then the user row is written, and only after that is an optional predefined
	 * message sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("main", "step1");

		// keep the device and wifi awake
		wakeLock = null;
		wifiLock = null;

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

		// Acquires only when not already held.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		Log.i("ServiceAlarmBroadcastReceiver", "WakeLock acquired!");

		WifiManager mgr2 = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = mgr2.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");

		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		setContentView(R.layout.chat3);
		messagesContainer = (ListView) findViewById(R.id.messagesContainerList);
		adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
		messagesContainer.setAdapter(adapter);
		// Reconnects the shared chat before any send can happen in this method.
		CarChat.getInstance().reConnect(this);
		Log.i("main", "step2");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to -1 when no id is stored; this id goes into every outgoing message string.
		myprivateid = prefs.getInt("userid", -1);
		myName = prefs.getString(Consts.NAME,
				getResources().getString(R.string.nocarname));

		friend = new QBUser();
		friendid = getIntent().getIntExtra("userid", 0);
		friend.setId(friendid);
		friend.setFullName(getIntent().getStringExtra(Consts.NAME));
		// Index into R.array.predefined; -1 means no predefined message was requested.
		Integer inte = getIntent().getIntExtra("pre", -1);
		imagelink = getIntent().getStringExtra("file");
		carnumber = getIntent().getStringExtra(Consts.CARNUMBER);
		carmodel = getIntent().getStringExtra(Consts.MODEL);

		sendMessageButton = (Button) findViewById(R.id.sendButton);
		sendMessageButton.setOnClickListener(onSendMessageClickListener);

		messageText = (EditText) findViewById(R.id.messageEdit);

		Log.i("main", "step3");
		meLabel = (TextView) findViewById(R.id.meLabel);
		friendLabel = (TextView) findViewById(R.id.friendLabel);

		meLabel.setText(myName
				+ getResources().getString(R.string.me));
		friendLabel.setText(friend.getFullName());
		Log.i("main", "step5");
		chat = CarChat.getInstance();
		Log.i("main", "step51");
		chat.createEntry(friendid, friend.getFullName());
		Log.i("main", "step52");
		Log.i("main", "step6");
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		//all user details are saved to the database, to be retrieved from any class
		long newuser = mDbHelper.createUser(friend.getId(),
				friend.getFullName(), imagelink, carnumber, carmodel, 0);

		Log.i("main", "step7");
		//if the car information is missing, load it again from the server
		if (((imagelink == null) || (carnumber == null) || (carmodel == null)
				|| (imagelink.length() == 0) || (carnumber.length() == 0) || (carmodel
					.length() == 0))) {
			QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
			requestBuilder.setPagesLimit(1);
			requestBuilder.eq("user_id", friend.getId());
			QBCustomObjects.getObjects("car", requestBuilder, this);
		}
		else {
		if (newuser == -2) {
			mDbHelper.updateUser(friend.getId(), friend.getFullName(),
					imagelink, carnumber, carmodel, 0);
		}
		}
		// The conversation is being opened, so the opponent's unread count goes back to 0.
		mDbHelper.updateUserUnread(friend.getId(), 0);
		Log.i("main", "step8");

		// send2WaysMessage replaces mDbHelper with its own adapter, so this adapter is closed
		// before the call.
		if (inte > -1) {
			String puremsg;
			// -1 is the nothing case. this intent has pre message integer
			status = 0;
			puremsg = getResources().getStringArray(R.array.predefined)[inte];
			mDbHelper.close();
			send2WaysMessage(puremsg);

		}
		mDbHelper.close();
	}

	private void sendMessage() {
		String puremsg;

		// An empty or missing text field sends nothing.
		if (messageText == null || messageText.getText().toString().length() <=0)
		{
			return;
		}
		puremsg = messageText.getText().toString();

		send2WaysMessage(puremsg);

	}

	/**
	 * Builds text_seconds_senderId_senderName; for example, "hi" at 1000 seconds from id 7 named
	 * Bob gives "hi_1000_7_Bob". The push copy puts five line breaks after the text and before the
	 * first underscore.
	 */
	private void send2WaysMessage(String puremsg) {
		String messageString = puremsg + "_"
				+ (System.currentTimeMillis() / 1000L) + "_"
				+ Integer.toString(myprivateid) + "_" + myName;
		// push message content has extra line breaks after the text
		String messageStringPush = puremsg + "\n\n\n\n\n" + "_"
				+ (System.currentTimeMillis() / 1000L) + "_"
				+ Integer.toString(myprivateid) + "_" + myName;

		// On an XMPPException the chat reconnects and retries once, ignoring a second failure;
		// status becomes 0 either way, so a push always follows a first failure.
		status = 2;

		try {
			chat.sendMessage(friend.getId(), messageString);
		} catch (XMPPException e) {
			chat.reConnect(this);
			try {
				chat.sendMessage(friend.getId(), messageString);
			} catch (XMPPException e1) {
				;
			}
			status = 0;
		}
		//if the user is not online, or the chat send failed, also send a push notification
		if (status == 0 || !chat.isOpponentOnline(friendid)) {
			sendPush(messageStringPush);
		}
		uploadBu(friend.getId(), messageString);

		messageText.setText("");
		// Stores the note with the current time in seconds in both time arguments, then adds it
		// straight to the list without a reload.
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mDbHelper.createNote(0, friend.getId(), puremsg,
				System.currentTimeMillis() / 1000L, 0,
				System.currentTimeMillis() / 1000L);
		mDbHelper.close();
		showMessage(puremsg, new Date(System.currentTimeMillis()), true);
			}

	/**
	 * Sends a PUSH event to the opponent alone. If it fails after a failed direct send, index 1 of
	 * Consts.splitMessage's result is parsed as a long and used to set that note's delivery flag
	 * to 1. Long.valueOf throws NumberFormatException when that part is not a number.
	 */
	public void sendPush(String messageBody) {
		lastmsg = messageBody;
		QBEvent qbEvent = new QBEvent();
		qbEvent.setNotificationType(QBNotificationType.PUSH);
		qbEvent.setEnvironment(Consts.ENV);
		qbEvent.setMessage(messageBody);

		StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
		userIds.add(friend.getId());
		qbEvent.setUserIds(userIds);

		QBMessages.createEvent(qbEvent, new QBCallback() {
			@Override
			public void onComplete(Result result) {
				if (!result.isSuccess()) {
					if (status == 0) {
						String[] splited = Consts.splitMessage(lastmsg);
						mDbHelper.open();
						mDbHelper.updateNoteDelivery(0, friend.getId(),
								Long.valueOf(splited[1]).longValue(), 1);
						mDbHelper.close();
												}
					// A 422 status shows usernotlogged, 502 shows nothing, and any other failure
					// shows notsent.
					if (result.getStatusCode() == 422) {
						Toast.makeText(getApplicationContext(),
								R.string.usernotlogged, Toast.LENGTH_LONG)
								.show();
					} else if (result.getStatusCode() != 502) {
						Toast.makeText(getApplicationContext(),
								R.string.notsent, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			// The two-argument form simply delegates to the one-argument handler.
			@Override
			public void onComplete(Result result, Object o) {
				onComplete(result);
			}
		});

	}

	public void showMessage(String message, Date msgTime, boolean leftSide) {
		ChatMessage cm = new ChatMessage(message, msgTime, leftSide);
		adapter.add(cm);
		adapter.notifyDataSetChanged();
		scrollDown();
	}

	/**
	 * Selects the last row; for an empty list, getCount() - 1 is -1.
	 */
	private void scrollDown() {
		messagesContainer.setSelection(messagesContainer.getCount() - 1);
	}

	/**
	 * Stores the full message string with receiver and send time in seconds, as a double, in a
	 * "Message" custom object; the callback does nothing with either outcome.
	 */
	private void uploadBu(final int receiver_id, String message) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("receiver_id", receiver_id);
		fields.put("message", message);
		fields.put("dateSent", (double)(System.currentTimeMillis() / 1000L));

		// Create a custom object
		QBCustomObject qbCustomObject = new QBCustomObject();
		qbCustomObject.setClassName("Message");
		qbCustomObject.setFields(fields);
		QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				if (result.isSuccess()) {
				}
			}
		});

	}

	/**
	 * Handles the "car" lookup started in onCreate. It takes the first object and reads name and
	 * url, with a null url becoming "". The first entries of the number and model lists are used,
	 * with missing or empty lists becoming " ". The row is updated through a local adapter, keyed
	 * by the object's owner id, not friendid. Failures are only logged.
	 */
	@Override
	public void onComplete(Result result) {
		if (result.isSuccess()) {
			QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
			ArrayList<QBCustomObject> co = coresult.getCustomObjects();
			if ((co != null) && (co.size() > 0)) {
				QBCustomObject res = co.get(0);
				String name = (String) res.getFields().get("name");
				int owner = res.getUserId();
				String url = (String) res.getFields().get("url");
				if (url == null) {
					url = "";
				}

				@SuppressWarnings("unchecked")
				ArrayList<String> numbers = (ArrayList<String>) res.getFields()
						.get(Consts.CARNUMBER);
				@SuppressWarnings("unchecked")
				ArrayList<String> models = (ArrayList<String>) res.getFields()
						.get(Consts.MODEL);
				if (numbers != null && numbers.size() > 0) {
					carnumber = numbers.get(0);
				} else {
					carnumber = " ";
				}
				if (models != null && models.size() > 0) {
					carmodel = models.get(0);
				} else {
					carmodel = " ";
				}
				NotesDbAdapter mDbHelper = new NotesDbAdapter(
						getApplicationContext());
				mDbHelper.open();
				mDbHelper.updateUser(owner, name, url, carnumber, carmodel);
				mDbHelper.close();
			}
		} else {
			Log.e("Errors", result.getErrors().toString());
		}
	}

	@Override
	public void onComplete(Result result, Object o) {
		onComplete(result);
	}

}
