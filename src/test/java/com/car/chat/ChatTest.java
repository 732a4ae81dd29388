/*
 * Robolectric tests of chatting: the chat screen's history, sending and redraw on push, refusal
 * when the friend cannot receive, switching friend by a new intent, messages waiting on the server
 * being stored and rebroadcast, ChatService replies, and the recent-chats list. A second account
 * plays the friend's device by logging the shared QBChatService in as itself, so every step that
 * depends on who is logged in runs in a fixed order.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.jivesoftware.smack.packet.Message;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Chat, receive chat messages and recent chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The action the chat and recent-chats screens listen for; push sends it ordered so receiver
	 * priorities apply.
	 */
	private static final String PUSH = "com.car.chat.GOT_PUSH";
	private QBUser avi;

	@Before
	public void setUp() {
		freshBackend();
	}

	private static NotesDbAdapter db() {
		return new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private static List<String> notes(int owner) {
		NotesDbAdapter db = db();
		Cursor c = db.fetchMessages(owner);
		List<String> texts = new ArrayList<String>();
		while (c.moveToNext())
			texts.add(c.getString(1));
		db.close();
		return texts;
	}

	private static void push(int from) {
		// An ordered broadcast, so a higher-priority receiver can abort it before RecentActivity's
		// receiver runs.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(PUSH).putExtra("userid", from), null);
		idle();
	}

	/** Avi (with a push subscription or not) and Dana, signed in on this device, chatting with Avi. */
	private ListView chatWithAvi(boolean subscribed) throws Exception {
		avi = signUp("avi@example.com", "secret1");
		if (subscribed)
			QBMessages.subscribeToPushNotificationsTask("reg1", "phone1", Consts.ENV, new QBCallbackImpl());
		storeLogin(signUp("dana@example.com", "secret2"), "secret2", "", "Dana");
		NotesDbAdapter db = db();
		// One note stored for the friend's id, so the chat opens with one row.
		db.createNote(1, avi.getId(), "Hi", 100, 0, 100);
		db.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userid", (int) avi.getId())
				.putExtra(Consts.NAME, "Avi").putExtra("file", "x").putExtra(Consts.CARNUMBER, "12").putExtra(Consts.MODEL, "Kia");
		ChatActivity chat = launch(ChatActivity.class, intent);
		// Waits for CarChat's ready flag so later sends go through a finished login.
		waitFor(() -> CarChat.getInstance().ready);
		return chat.findViewById(R.id.messagesContainerList);
	}

	private static void send(ListView list, String text) {
		View chat = list.getRootView();
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		chat.findViewById(R.id.sendButton).performClick();
		idle();
	}

	@Test
	public void chatShowsHistorySendsAndRedraws() throws Exception {
		ListView list = chatWithAvi(true);
		assertEquals(1, list.getAdapter().getCount());
		send(list, "On my way");
		assertEquals(Arrays.asList("Hi", "On my way"), notes(avi.getId()));
		assertEquals(2, list.getAdapter().getCount());
		// No toast means the send was accepted for a subscribed friend.
		assertNull(ShadowToast.getTextOfLatestToast());
		NotesDbAdapter db = db();
		db.createNote(1, avi.getId(), "Thanks", 200, 0, 200);
		db.close();
		// A note written directly, plus a push for the friend, must redraw the open chat with
		// three rows.
		push(avi.getId());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void emptyFieldIgnoredAndUnsubscribedFriendNotLogged() throws Exception {
		ListView list = chatWithAvi(false);
		// An empty field must add no row, store no note and show no toast.
		send(list, "");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList("Hi"), notes(avi.getId()));
		assertNull(ShadowToast.getTextOfLatestToast());
		send(list, "Hello");
		assertEquals(text(R.string.usernotlogged), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		QBChatService.getInstance().logout();
		send(list, "on_my way");
		assertEquals(text(R.string.usernotlogged), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newIntentTakesNewFriend() throws Exception {
		ChatActivity chat = (ChatActivity) chatWithAvi(true).getContext();
		NotesDbAdapter db = db();
		db.createUser(7, "Ben", "", "", "", 2);
		db.close();
		// onNewIntent is called directly for a user stored with two unread; the label and that
		// user's unread count must both reset.
		chat.onNewIntent(new Intent(chat, ChatActivity.class).putExtra("userid", 7).putExtra(Consts.NAME, "Ben"));
		assertEquals("Ben", ((TextView) chat.findViewById(R.id.friendLabel)).getText().toString());
		Cursor users = db().fetchUsers();
		// Skips rows until id 7; column 5 holds the unread count.
		while (users.moveToNext() && users.getInt(0) != 7)
			;
		assertEquals(0, users.getInt(5));
	}

	@Test
	public void messageWaitingForMeIsStoredAndBroadcast() throws Exception {
		// Each body reads text_number_senderId_name after %d is filled with the sender's id. The
		// assertions expect underscores inside the text and the name to survive, so the second
		// body is stored as "on_my way" and broadcast with the name "Avi_B".
		QBUser dana = aviWritesToDana("Lights on_1500_%d_Avi", "on_my way_1501_%d_Avi_B");
		// Connecting as the stored login delivers the messages waiting on the server.
		CarChat.getInstance().connect();
		waitFor(() -> CarChat.getInstance().isLogin() && CarChat.getInstance().ready);
		idle();
		assertEquals(Arrays.asList("Lights on", "on_my way"), notes(avi.getId()));
		Intent got = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (PUSH.equals(i.getAction()))
				got = i;
		// The last GOT_PUSH carries the sender id and the name from the latest body, while the
		// stored user row keeps the name from the first body.
		assertEquals(avi.getId() + " Avi_B", got.getIntExtra("userid", 0) + " " + got.getStringExtra(Consts.NAME));
		NotesDbAdapter db = db();
		Cursor users = db.fetchUsers();
		assertTrue(users.moveToFirst());
		assertEquals(avi.getId().longValue(), users.getLong(0));
		assertEquals("Avi", users.getString(1));
		db.close();
		// Both sendMessage overloads must reach the friend: one with an explicit id, one to the
		// last opponent.
		CarChat.getInstance().sendMessage(avi.getId(), "ok_1502_" + dana.getId() + "_Dana");
		CarChat.getInstance().sendMessage("see you_1503_" + dana.getId() + "_Dana");
		assertEquals(Arrays.asList("ok_1502_" + dana.getId() + "_Dana", "see you_1503_" + dana.getId() + "_Dana"), chatAs(avi, "secret1"));
	}

	@Test
	public void chatServiceStoresMessagesAndRepliesToLastOpponent() throws Exception {
		QBUser dana = aviWritesToDana("on_my way_1501_%d_Avi_B");
		ChatService service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1).get();
		idle();
		assertEquals(Arrays.asList("on_my way"), notes(avi.getId()));
		service.sendMessage(avi.getId(), "ok_1502_" + dana.getId() + "_Dana");
		service.sendMessage("see you_1503_" + dana.getId() + "_Dana");
		assertEquals(2, chatAs(avi, "secret1").size());
	}

	/** Avi's device sends these bodies (%d: Avi's id) to Dana, signed in on this device, and leaves the chat. */
	private QBUser aviWritesToDana(String... bodies) throws Exception {
		avi = signUp("avi@example.com", "secret1");
		QBUser dana = signUp("dana@example.com", "secret2");
		storeLogin(dana, "secret2", "", "Dana");
		// Logging in as the friend first makes the shared chat service send as the friend.
		chatAs(avi, "secret1");
		for (String body : bodies)
			QBChatService.getInstance().createChat().sendMessage(dana.getId(), String.format(body, avi.getId()));
		// Logging out leaves the messages waiting for the local account's later login.
		QBChatService.getInstance().logout();
		return dana;
	}

	/** Logs the chat in as that user, as the user's own device would, and gives the texts that reach it. */
	private static List<String> chatAs(QBUser user, String password) {
		QBUser login = new QBUser(user.getId());
		login.setPassword(password);
		// The listener ignores every session event; idle() runs the login before the message
		// listener is added.
		QBChatService.getInstance().loginWithUser(login, new SessionListener() {
			public void onLoginSuccess() {
			}

			public void onLoginError() {
			}

			public void onDisconnect() {
			}

			public void onDisconnectOnError(Exception e) {
			}
		});
		idle();
		final List<String> texts = new ArrayList<String>();
		QBChatService.getInstance().createChat().addChatMessageListener(new ChatMessageListener() {
			public void processMessage(Message message) {
				texts.add(message.getBody());
			}

			public boolean accept(Message.Type type) {
				return true;
			}
		});
		idle();
		// The returned list stays live: messages delivered after this point are appended to it
		// too.
		return texts;
	}

	private static String unread(ListView list, int row) {
		TextView count = list.getAdapter().getView(row, null, list).findViewById(R.id.text3);
		// A hidden badge reads as an empty string, so "" means no unread count is shown.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void recentChatsCountAndOpen() {
		NotesDbAdapter db = db();
		db.createUser(7, "Avi", "", "12-345-67", "Kia", 2);
		db.close();
		ListView list = launch(RecentActivity.class).findViewById(R.id.mycarslist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("2", unread(list, 0));
		// A push for user 7 while no chat is open must raise its count from 2 to 3.
		push(7);
		assertEquals("3", unread(list, 0));
		list.performItemClick(null, 0, 0);
		Intent chat = nextStarted();
		assertEquals(ChatActivity.class.getName(), className(chat));
		assertEquals(7, chat.getIntExtra("userid", 0));
	}
}
