/*
 * Exercises push handling: GCMIntentService gets receive intents directly and DownloadService gets
 * a start command, without real messaging. A chat push carries text, time, sender and name; it is
 * stored as a note, starts a fetch for that sender and is rebroadcast as GOT_PUSH. Any other text
 * becomes a notification that opens GeneralMsgActivity. For the fetch tests, ChatActivity sends
 * real messages from one account, and then the stored login is switched to the receiver before
 * DownloadService runs. notes and gotPushes flatten the database and the broadcasts into strings
 * for comparison.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.users.model.QBUser;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Push received, fetch waiting messages, C2DM errors, general message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		freshBackend();
	}

	@Test
	public void chatPushStoredFetchedAndBroadcast() {
		// Stores my own user id so that pushes from other ids are handled as chats.
		prefs().edit().putInt("userid", 7).commit();
		// Chat format: the text, five newlines, then _time_sender_name; here sender 42, named Ann,
		// at time 1400000000.
		push("hi\n\n\n\n\n_1400000000_42_Ann");
		assertEquals("hi@1400000000 ", notes(42));
		Intent fetch = shadowOf(app).getNextStartedService();
		assertEquals("com.car.chat.DownloadService 42", fetch.getAction() + " " + fetch.getIntExtra("userid", 0));
		assertEquals("hi/42/Ann ", gotPushes());
		// Underscores survive in both the text and the name, so the text ends at the newlines and
		// the name runs to the end: "on_my way" and "Ann_B".
		push("on_my way\n\n\n\n\n_1400000001_43_Ann_B");
		assertEquals("on_my way@1400000001 ", notes(43));
		assertEquals("hi/42/Ann on_my way/43/Ann_B ", gotPushes());
	}

	@Test
	public void otherPushNotifiesWithGeneralMessage() {
		prefs().edit().putInt("userid", 7).commit();
		// Text without the chat format becomes notification 0, which opens GeneralMsgActivity with
		// the text as "msg".
		push("Road closed");
		assertEquals(GeneralMsgActivity.class.getName() + " Road closed", notified());
		push("Road open");
		// The second push reuses id 0, so the notification read back shows the newer text.
		assertEquals(GeneralMsgActivity.class.getName() + " Road open", notified());
	}

	/** The screen and text that the shown notification opens. */
	private String notified() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		return className(open) + " " + open.getStringExtra("msg");
	}

	@Test
	public void malformedChatPushesSkipped() {
		prefs().edit().putInt("userid", 7).commit();
		push("a_b_c_d");
		// Neither string has the newline-separated chat form, so neither is stored, starts a fetch
		// or is broadcast.
		push("hi_1400000000_42");
		assertEquals("", notes(42));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", gotPushes());
	}

	@Test
	public void waitingMessagesStoredOldestFirst() throws Exception {
		ServiceController<DownloadService> service = fetchAfter(false);
		// Only the three messages sent to me are fetched, in sending order; the message sent to
		// user 9 is not.
		assertEquals("one/2/Ann_B on_time/2/Ann_B two/2/Ann_B ", gotPushes());
		// Times are stripped because they are set when the messages are sent.
		assertEquals("one on_time two ", notes(2).replaceAll("@\\d+", ""));
		// The service stops itself once the fetch is done.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void failedFetchOpensNewSessionAndFetchesAgain() throws Exception {
		// Clearing the session token makes the first fetch fail; the service must open a new
		// session and still fetch all three messages.
		fetchAfter(true);
		assertEquals("one/2/Ann_B on_time/2/Ann_B two/2/Ann_B ", gotPushes());
	}

	@Test
	public void c2dmRegistrationErrorToasted() {
		Robolectric.buildService(C2DMReceiver.class).create().get().onHandleIntent(
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// A registration intent with an error extra is toasted together with the error code.
		assertEquals("Messaging registration error: SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void generalMessageShown() {
		GeneralMsgActivity shown = launch(GeneralMsgActivity.class, new Intent(app, GeneralMsgActivity.class).putExtra("msg", "Road closed"));
		assertEquals("Road closed", ((TextView) shown.findViewById(R.id.generalmsgtextview)).getText().toString());
	}

	private static void push(String message) {
		// Builds a new service for each push and calls onHandleIntent directly, with a fixed
		// sender and message id.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890")
						.putExtra("google.message_id", "0:1400000000").putExtra("message", message));
	}

	/** Ann B (user 2) chats with me (user 1) and with user 9, then DownloadService runs on my device, its session ended first if asked. */
	private ServiceController<DownloadService> fetchAfter(boolean sessionEnded) throws Exception {
		QBUser me = signUp("dana@example.com", "secret1");
		// Ann signs up second and is stored as the login, so the messages below are sent from her
		// account.
		storeLogin(signUp("ann@example.com", "secret2"), "secret2", "", "Ann_B");
		send(me.getId(), "one", "on_time", "two");
		send(9, "other");
		// Switches the stored login to me before the service fetches Ann's messages.
		storeLogin(me, "secret1", "", "Dana");
		if (sessionEnded) {
			// Clears the static token field through reflection; passing null works because the
			// field is static.
			Field token = QBBackend.class.getDeclaredField("token");
			token.setAccessible(true);
			token.set(null, null);
		}
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				new Intent("com.car.chat.DownloadService").putExtra("userid", 2)).create().startCommand(0, 1);
		idle();
		return service;
	}

	/** Ann's chat screen with that user, on her own device: she sends the texts and leaves it. */
	private void send(int to, String... texts) throws Exception {
		// Opening the chat screen connects chat, so sending waits for the ready flag first.
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("userid", to)).setup();
		waitFor(() -> CarChat.getInstance().ready);
		for (String text : texts) {
			type(screen.get(), R.id.messageEdit, text);
			screen.get().findViewById(R.id.sendButton).performClick();
			idle();
		}
		// Takes the screen through its full teardown so its chat resources are released before the
		// next step.
		screen.pause().stop().destroy();
	}

	private String notes(int owner) {
		NotesDbAdapter db = new NotesDbAdapter(app).open();
		Cursor c = db.fetchMessages(owner);
		String notes = "";
		while (c.moveToNext())
			notes += c.getString(1) + "@" + c.getLong(4) + " ";
		c.close();
		db.close();
		return notes;
	}

	private String gotPushes() {
		String got = "";
		// Keeps only GOT_PUSH broadcasts, in the order they were sent, as msg/userid/name.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.car.chat.GOT_PUSH".equals(i.getAction()))
				got += i.getStringExtra("msg") + "/" + i.getIntExtra("userid", 0) + "/" + i.getStringExtra(Consts.NAME) + " ";
		return got;
	}
}
