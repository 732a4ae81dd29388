/*
 * Runs a one-to-one chat screen with a single friend. Each message goes out by three routes: chat
 * through MyChatController, a push event to the friend, and a stored "Message" custom object, and
 * it is also saved locally through NotesDbAdapter. Incoming chat messages are stored and then
 * announced with an ordered "com.car.chat.GOT_PUSH" broadcast; this screen's receiver catches the
 * ones from the current friend and redraws the whole list from the database. The friend's car
 * details are looked up remotely when missing, and the results arrive in onComplete, which writes
 * them to the user table.
 */
package com.car.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.exception.BaseServiceException;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.messages.model.QBNotificationType;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

/**
 * Serves as the QBCallback for the "car" custom object queries, so both lookups send their results
 * to onComplete below.
 */
public class ChatActivityOld extends MenuActivity implements QBCallback {
	private MyChatController myChatController;
	private ViewGroup messagesContainer;
	private NotesDbAdapter mDbHelper;
	private ProgressBar progressBar;
	private EditText messageText;
	private ScrollView scrollContainer;
	private Cursor mNotesCursor;
	private TextView meLabel;
	private TextView friendLabel;
	private QBUser me;
	private QBUser friend;
	private int friendid;
	/**
	 * Body of the most recent push; the push failure callback reads it back to find which note to
	 * flag.
	 */
	private String lastmsg;
	private String imagelink;
	private String carnumber;
	private String carmodel;
	private SharedPreferences prefs;
	/**
	 * Value returned by myChatController.sendMessage for the last send; the push failure callback
	 * checks it for 0.
	 */
	private int status;

	public void destroy() {
		if (myChatController != null) {
			myChatController.destroy();
			
		}

	}

	/**
	 * Reads from friend, which onCreate and onNewIntent set, so it must not be called before
	 * onCreate.
	 */
	public int getFriendID() {
		return friend.getId();
	}

	@Override
	protected void onStop() {
		// Registered in onStart, so the receiver is active only while the screen is visible.
		unregisterReceiver(mBroadcastReceiver);
		myChatController.sendUnavailable();
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// ////////push
		IntentFilter intentFilter = new IntentFilter("com.car.chat.GOT_PUSH");
		// Priority 2 lets this receiver see the ordered broadcast before lower-priority receivers,
		// so abortBroadcast below can stop them.
		intentFilter.setPriority(2);
		registerReceiver(mBroadcastReceiver, intentFilter);
		// The ready check keeps presence from being sent before the controller has connected.
		if (myChatController != null && myChatController.ready) {
			myChatController.sendAvailable();
		}
	}


	final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("msg");
			int from_id = intent.getIntExtra("userid", 0);
			// Only pushes from the friend now open are handled here; others are not aborted and
			// pass on to other receivers.
			if(friendid==from_id)
			{
			showAll();
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Exception e) {}
			scrolldown();
			
			// Ends the ordered broadcast so no later receiver also reacts to a message already
			// shown on screen.
			this.abortBroadcast();
			}
			
		}
	};
 /**
  * Clears the bubbles and rebuilds them from the stored conversation with friend, oldest cursor
  * row first; callers scroll afterwards because addMessage does not.
  */
 private void showAll()
 {
	 messagesContainer.removeAllViews();
		// мои + друга пока в беседе
				mDbHelper = new NotesDbAdapter(this);
				mDbHelper.open();

				mNotesCursor = mDbHelper.fetchMessages(friend.getId());
				while (mNotesCursor.moveToNext()) {
					String msg = mNotesCursor.getString(1);
					int side = mNotesCursor.getInt(2);
					// A value of 0 in column 2 draws the bubble on the left, the same side
					// showMessage(..., true) uses for messages sent from this screen.
					addMessage(msg,(side==0));
				}
				mNotesCursor.close();
				mDbHelper.close();	      
 }
	  @Override
	  protected void onResume() {
	    super.onResume();
	    showAll();
	    scrolldown();
	  }
	  @Override
	  protected void onNewIntent(Intent intent) {
	      super.onNewIntent(intent);
	      setIntent(intent); //must store the new intent, otherwise getIntent() will return the old one
	      friend = new QBUser();
			friendid = getIntent().getIntExtra("userid", 0);
			friend.setId(friendid);
			friend.setFullName(getIntent().getStringExtra(Consts.NAME));
			friendLabel.setText(friend.getFullName());
			// The old chat is torn down before the controller is pointed at the new friend's
			// address.
			myChatController.destroy();
			myChatController.startChat(friend.getId() + "-YOUR_APP_ID" + "@chat.quickblox.com");
			showAll();

	  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int myprivateid = prefs.getInt("userid", -1);
		String myName = prefs.getString(Consts.NAME, getResources().getString(R.string.nocarname));
		String password = prefs.getString(Consts.PASSWORD, "");
		// With no stored password, the current session token becomes the chat password; if
		// fetching it throws, the password stays empty.
		if (password.length() == 0) {
			try {
				password = QBAuth.getBaseService().getToken();
			} catch (BaseServiceException e1) {
				e1.printStackTrace();
			}
		}
		me = new QBUser();
		me.setId(myprivateid);
		me.setPassword(password);
		me.setFullName(myName);
		friend = new QBUser();
		friendid = getIntent().getIntExtra("userid", 0);
		friend.setId(friendid);
		friend.setFullName(getIntent().getStringExtra(Consts.NAME));
		int predefined = getIntent().getIntExtra("pre", -1);
		imagelink = getIntent().getStringExtra("file");
		carnumber = getIntent().getStringExtra(Consts.CARNUMBER);
		carmodel = getIntent().getStringExtra(Consts.MODEL);
		messagesContainer = (ViewGroup) findViewById(R.id.messagesContainer);
		scrollContainer = (ScrollView) findViewById(R.id.scrollContainer);
		Button sendMessageButton = (Button) findViewById(R.id.sendButton);
		sendMessageButton.setOnClickListener(onSendMessageClickListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		messageText = (EditText) findViewById(R.id.messageEdit);
		final View activityRootView = findViewById(R.id.activityRoot);
final		ViewTreeObserver.OnGlobalLayoutListener listen = new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {

		        // Compares the window's root height with the activity root height. For example,
		        // 1920 minus 1200 gives 720, which is over 100, so the list scrolls to the bottom
		        // while the keyboard is up.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		         if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		        	 scrolldown();
		         }
		     }
		};
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(listen);
		meLabel = (TextView) findViewById(R.id.meLabel);
		friendLabel = (TextView) findViewById(R.id.friendLabel);

	

		meLabel.setText(myName+ getResources().getString(R.string.me));
		friendLabel.setText(friend.getFullName());

		// чат в конструкторе
		String chatLogin = me.getId() + "-YOUR_APP_ID";
		
		      if ((me != null) && (friend != null)) {
		            myChatController = new MyChatController(chatLogin, password);
		            myChatController.setOnMessageReceivedListener(onMessageReceivedListener);
		            String friendLogin = friend.getId() + "-YOUR_APP_ID"
						+ "@chat.quickblox.com";
		            myChatController.startChat(friendLogin);
	            }
		      mDbHelper = new NotesDbAdapter(this);
				mDbHelper.open();
		getIntent().getStringExtra("msg");
		
		// Records the friend locally with whatever details the intent carried; the returned value
		// decides below whether an existing row is updated.
		long newuser=mDbHelper.createUser(friend.getId(), friend.getFullName(), imagelink, carnumber, carmodel, 0);
		// Any null or empty car field triggers a remote query for one "car" object owned by the
		// friend; onComplete then writes what it finds.
		if(imagelink==null||carnumber==null||carmodel==null||imagelink.length()==0||carnumber.length()==0||carmodel.length()==0)
		{
			QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
			requestBuilder.setPagesLimit(1);
			requestBuilder.eq("user_id", friend.getId());
			QBCustomObjects.getObjects("car",
					requestBuilder, this);
		}
		else
		{
			// The row is rewritten only when createUser returns -2; other results keep the row as
			// created.
			if(newuser==-2)
			{
				mDbHelper.updateUser(friend.getId(), friend.getFullName(), imagelink, carnumber, carmodel, 0);
			}
		}
		
		// отмечаем что просмотрено
		mDbHelper.updateUserUnread(friend.getId(), 0);
				

		// "pre" indexes R.array.predefined; the default of -1 means no canned message was
		// requested.
		if (predefined > -1) {
			// в нотификацию и в бд за одно
			
			status=0;
			String puremsg = getResources().getStringArray(
							R.array.predefined)[predefined]; 
			
			
			// Wire format is text_seconds_senderId_senderName, so "Hi" sent at 1000 s by user 42
			// named Me becomes "Hi_1000_42_Me"; receivers split on this to read the fields.
			String messageString = (puremsg + "_" +  (System.currentTimeMillis() /1000L)+"_" + Integer.toString(me.getId())+"_"+me.getFullName());
			status=myChatController.sendMessage(messageString);

			sendPush(messageString);
			uploadBu(friendid, messageString);
			messageText.setText("");
			mDbHelper.createNote(0, friend.getId(),
					puremsg, (System.currentTimeMillis() / 1000L), 0, (System.currentTimeMillis() / 1000L));
			mDbHelper.close();
			showMessage(puremsg, true);
		}
		mDbHelper.close();
	}

	
	private void sendMessage() {
		// Empty input is ignored, so nothing is sent, pushed, uploaded or stored.
		if (messageText == null || messageText.getText().toString().length()<=0) {
			return;
		}
		String puremsg = messageText.getText().toString();
		// Uses the same underscore format as the predefined send in onCreate.
		String messageString = (puremsg + "_" + (System.currentTimeMillis() /1000L)+"_" + Integer.toString(me.getId())+"_"+me.getFullName());
		status=myChatController.sendMessage(messageString);
		sendPush(messageString);
		uploadBu(friendid, messageString);
		messageText.setText("");
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		// Stored with 0 as the first argument and shown on the left, in contrast to incoming
		// notes, which onMessageReceived stores with 1.
		mDbHelper.createNote(0, friend.getId(),
				puremsg, (System.currentTimeMillis() /1000L), 0, (System.currentTimeMillis() /1000L));
		mDbHelper.close();
		showMessage(puremsg, true);
	}
	
	public void sendPush(String messageBody) {
		// Saved in a field because the callback runs later and reads it back to find the note to
		// flag.
		lastmsg = messageBody;
		QBEvent qbEvent = new QBEvent();
		qbEvent.setNotificationType(QBNotificationType.PUSH);
		qbEvent.setEnvironment(Consts.ENV);
		qbEvent.setMessage(messageBody);
		StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
		userIds.add(friend.getId());
		// The push goes to the friend's user id only.
		qbEvent.setUserIds(userIds);
		QBMessages.createEvent(qbEvent, new QBCallback() {
			@Override
			public void onComplete(Result result) {

				// On failure, when the chat send had returned 0, the note matching the friend and
				// the message's seconds field is marked with delivery value 1 before the error is
				// shown.
				if (!result.isSuccess()) {
					if(status==0)
					{
						String[] splited = Consts.splitMessage(lastmsg);
						mDbHelper.open();
						mDbHelper.updateNoteDelivery(0, friend.getId(),
								Long.valueOf(splited[1]), 1);
						mDbHelper.close();
					}
					// Status 422 gets a dedicated "user not logged in" text; any other failure
					// shows the raw error list.
					if (result.getStatusCode() == 422) {
						confirm2lines(getResources().getString(R.string.notsent),getResources().getString(R.string.usernotlogged));
					}
					else confirm2lines(getResources().getString(R.string.notsent), result.getErrors().toString());
				}
			}

			@Override
			public void onComplete(Result result, Object arg1) {
				onComplete(result);
			}
		});
		
	}
	private void scrolldown()
	{
		// Posted so the scroll runs after pending layout, when the newest bubble's height is
		// known.
		scrollContainer.post(new Runnable() {
			@Override
			public void run() {
				scrollContainer.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
	/**
	 * Adds one bubble and scrolls to it; left bubbles use the left background, right ones are also
	 * right-aligned.
	 */
	private void showMessage(String message, boolean leftSide) {
		final TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setText(message);
		int bgres = R.drawable.left_message_bg;
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (!leftSide) {
			bgres = R.drawable.right_message_bg;
			params.gravity = Gravity.RIGHT;
		}
		textView.setLayoutParams(params);
		textView.setBackgroundResource(bgres);


		// View changes are sent to the UI thread because chat callbacks may call this from another
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				messagesContainer.addView(textView);
				// Scrolls to the content's height first, then fullScroll settles on the last
				// child.
				if (scrollContainer.getChildAt(0) != null) {
					scrollContainer.scrollTo(scrollContainer.getScrollX(),
							scrollContainer.getChildAt(0).getHeight());
				}

				scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		scrolldown();
	}
	/**
	 * Same bubble as showMessage but with no scrolling, so a bulk reload in showAll does not
	 * scroll once per row.
	 */
	private void addMessage(String message, boolean leftSide) {
		final TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setText(message);
		int bgres = R.drawable.left_message_bg;
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (!leftSide) {
			bgres = R.drawable.right_message_bg;
			params.gravity = Gravity.RIGHT;
		}
		textView.setLayoutParams(params);
		textView.setBackgroundResource(bgres);


		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				messagesContainer.addView(textView);
			}
		});
	}

	/**
	 * Stores the full formatted message as a "Message" custom object with receiver and
	 * whole-second send time; dateSent is a double.
	 */
	private void uploadBu(int receiver_id, String message) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("receiver_id", receiver_id);
		fields.put("message", message);
		fields.put("dateSent", (double) (System.currentTimeMillis() /1000L));
		QBCustomObject qbCustomObject = new QBCustomObject();
		qbCustomObject.setClassName("Message");
		qbCustomObject.setFields(fields);
		QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				result.isSuccess();
			}
		});
	}


	/**
	 * Отправляет сообщение по нажатию кнопки
	 */
	private View.OnClickListener onSendMessageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sendMessage();
		}
	};


	/**
	 * Обрабатывает входящие сообщения чата
	 */
	private MyChatController.OnMessageReceivedListener onMessageReceivedListener = new MyChatController.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(final Message message) {
			// только если я принял, а не отправил самому себе
			int myprivateid = prefs.getInt("userid", -1);
			// Handles only messages addressed to this device's user id, which must have been saved
			// (not -1).
			if(myprivateid>-1&&message.getTo().contains(Integer.toString(myprivateid)))
			{
			// текст_время_айди отправителя_имя отправителя
			String body = message.getBody();
			if (body == null) {
				return;
			}
			String[] splited = Consts.splitMessage(body);
			// Fewer than four fields, or a non-numeric time or sender id below, drops the message
			// without storing anything.
			if (splited.length < 4) {
				return;
			}
			Integer senderId;
			Long sentTime;
			try {
				senderId = Integer.valueOf(splited[2]);
				sentTime = Long.valueOf(splited[1]);
			} catch (NumberFormatException e) {
				return;
			}
			NotesDbAdapter mDbHelper = new NotesDbAdapter(ChatActivityOld.this);
			mDbHelper.open();

			// если отправитель тот же
			if (message.getFrom().contains(Integer.toString(friendid))) {
				
				// Stored as incoming with the receive time and the sender's own time; the
				// broadcast fires only when createNote returns a positive id.
				long res2 = mDbHelper.createNote(1,
						senderId, splited[0],
						(System.currentTimeMillis() /1000L), 0, sentTime);
				if (res2 > 0) {
					// push
					Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
					responseIntent.putExtra("msg", splited[0]);
					responseIntent.putExtra("time", Long.toString((System.currentTimeMillis() /1000L)));
					responseIntent.putExtra("userid", senderId);
					responseIntent.putExtra(Consts.NAME, splited[3]);
					// Ordered so the priority-2 receiver in this activity can consume it when the
					// sender is the open friend.
					sendOrderedBroadcast(responseIntent, null);

				
				}
			} else {// если от другого чела

				// лезем в беку если нет личных данных
				boolean nometa = !mDbHelper.Existsowner(senderId,
						sentTime,1,splited[0]);
				// When Existsowner finds nothing, DownloadService is started for the sender, a
				// placeholder user with empty car fields is created, and only a newly created row
				// triggers the "car" lookup.
				if (nometa) {
					Intent serviceIntent = new Intent();
					serviceIntent.setAction("com.car.chat.DownloadService");
					serviceIntent.putExtra("userid", senderId);
					startService(serviceIntent);
					long newuser=mDbHelper.createUser(senderId,
							splited[3],
							"", "", "", 0);
					if (newuser > 0) {
						QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
						// заменить на 1
						requestBuilder.setPagesLimit(5);
						requestBuilder.eq("user_id",
								senderId);
						QBCustomObjects.getObjects("car",
								requestBuilder, ChatActivityOld.this);
					}
				}
			}
			mDbHelper.close();
			}
		}

	};

	/**
	 * Takes only the first returned object and updates the user row keyed by that object's owner
	 * id, so it serves both the friend lookup and lookups for other senders.
	 */
	@Override
	public void onComplete(Result result) {
		if (result.isSuccess()) {
			QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
			ArrayList<QBCustomObject> co = coresult.getCustomObjects();
			if (co != null && co.size() > 0) {

				QBCustomObject res = co.get(0);
				String name = (String) res.getFields().get("name");
				int owner = res.getUserId();
				String url = (String) res.getFields().get("url");
				// A missing url is stored as an empty string.
				if (url == null) {
					url = "";
				}
				@SuppressWarnings("unchecked")
				ArrayList<String> numbers = (ArrayList<String>) res
						.getFields().get(Consts.CARNUMBER);
				@SuppressWarnings("unchecked")
				ArrayList<String> models = (ArrayList<String>) res
						.getFields().get(Consts.MODEL);
				
				
				// A missing or empty list becomes a single space rather than null; the first entry
				// wins when there are several.
				if(numbers!=null&&numbers.size()>0)
				{carnumber=numbers.get(0);
				}
				else
				{
					carnumber=" ";
				}
				if(models!=null&&models.size()>0)
				{carmodel=models.get(0);
				}
				else
				{
					carmodel=" ";
				}
				// конверт в бд

				NotesDbAdapter mDbHelper = new NotesDbAdapter(getApplicationContext());
				mDbHelper.open();
				mDbHelper.updateUser(owner, name, url, carnumber, carmodel);
				mDbHelper.close();
			}
		} else {
			Log.e("Errors", result.getErrors().toString());
		}
	}

	/**
	 * The two-argument form ignores its extra argument and delegates.
	 */
	@Override
	public void onComplete(Result result, Object arg1) {
		onComplete(result);
	}
}
