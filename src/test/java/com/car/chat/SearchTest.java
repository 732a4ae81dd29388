/*
 * Covers the search tab. A typed plate opens UsersListActivity, which lists the plate's owners
 * from their backend car records. Tapping an owner opens a what-to-do dialog: one button opens a
 * chat, the other opens the ready-made message list, whose choice is sent when the chat opens. The
 * contact form is posted to a local ContactServer, whose recorded line is checked. avi and ben are
 * filled in by owners() so later assertions can use their ids.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.ListView;

import com.quickblox.module.users.model.QBUser;
import com.sun.net.httpserver.HttpServer;

import contactserver.ContactServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search a plate, send a ready-made message, contact us (from the search tab's menu). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private QBUser avi, ben;

	@Before
	public void setUp() {
		freshBackend();
	}

	/**
	 * Returns the intent the search button starts, or null when it starts nothing.
	 */
	private static Intent search(String plate) {
		SearchActivity search = launch(SearchActivity.class);
		type(search, R.id.SearchUserEditText, plate);
		search.findViewById(R.id.searchUserButton).performClick();
		return nextStarted();
	}

	/**
	 * Clicks row i with its own view, passing i as both position and id, then runs pending work.
	 */
	private static void tap(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Avi and Ben both own 12-345-67 among other cars; Dana searches it. */
	private ListView owners() {
		avi = signUp("avi@example.com", "secret1");
		// Plates and models are comma-separated lists paired by position, so Avi's 12-345-67 is a
		// Mazda.
		createCarRecord("Avi", "12-345-67,88-888-88", "Mazda,Kia");
		ben = signUp("ben@example.com", "secret2");
		// Here 12-345-67 comes second, so its model is the second entry, Opel.
		createCarRecord("Ben", "99-999-99,12-345-67", "Fiat,Opel");
		storeLogin(signUp("dana@example.com", "secret3"), "secret3", "", "Dana");
		// The surrounding spaces are trimmed before the plate is passed on, as the next assertion
		// shows.
		Intent intent = search(" 12-345-67 ");
		assertEquals(UsersListActivity.class.getName(), className(intent));
		assertEquals("12-345-67", intent.getStringExtra(Consts.CARNUMBER));
		return launch(UsersListActivity.class, intent).findViewById(R.id.usersList);
	}

	/** Taps the row, then the what-to-do dialog's button; gives the activity it starts. */
	private static Intent choose(ListView list, int i, int button) {
		tap(list, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.whattodo), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		idle();
		return nextStarted();
	}

	@Test
	public void plateListsItsOwnersAndOpensChat() {
		ListView list = owners();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Avi", ((Map<?, ?>) list.getAdapter().getItem(0)).get(Consts.NAME));
		assertEquals("Ben", ((Map<?, ?>) list.getAdapter().getItem(1)).get(Consts.NAME));
		// The negative button opens a chat with that owner, passing id, name and the model of the
		// searched plate.
		Intent chat = choose(list, 1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ChatActivity.class.getName(), className(chat));
		assertEquals((int) ben.getId(), chat.getIntExtra("userid", 0));
		assertEquals("Ben", chat.getStringExtra(Consts.NAME));
		assertEquals("Opel", chat.getStringExtra(Consts.MODEL));
	}

	@Test
	public void unknownPlateOrEmptyField() {
		signUp("dana@example.com", "secret3");
		// An unknown plate makes the owners screen finish at once with a noresults toast.
		assertTrue(launch(UsersListActivity.class, search("00-000-00")).isFinishing());
		assertEquals(text(R.string.noresults), ShadowToast.getTextOfLatestToast());
		// A blank field starts nothing and toasts noinput.
		assertNull(search("  "));
		assertEquals(text(R.string.noinput), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readyMessageIsSentOnOpening() {
		// The positive button opens the ready-made message list for the first owner, Avi.
		Intent pick = choose(owners(), 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(SelectPredefinedActivity.class.getName(), className(pick));
		tap(launch(SelectPredefinedActivity.class, pick).findViewById(R.id.list), 2);
		Intent intent = nextStarted();
		// Row 2 is passed on as the "pre" extra.
		assertEquals(2, intent.getIntExtra("pre", -1));
		ChatActivity chat = launch(ChatActivity.class, intent);
		String sent = chat.getResources().getStringArray(R.array.predefined)[2];
		NotesDbAdapter db = new NotesDbAdapter(chat).open();
		// Exactly one note, predefined[2], is stored under Avi's id, and it is the only message
		// shown.
		Cursor notes = db.fetchMessages(avi.getId());
		assertTrue(notes.moveToFirst());
		assertEquals(sent, notes.getString(1));
		assertFalse(notes.moveToNext());
		db.close();
		ListView shown = chat.findViewById(R.id.messagesContainerList);
		assertEquals(1, shown.getAdapter().getCount());
		assertEquals(sent, ((ChatMessage) shown.getAdapter().getItem(0)).getMessage());
	}

	@Test
	public void contactFormReachesServer() throws Exception {
		File kept = File.createTempFile("contact", ".txt");
		// Deleting the temporary file leaves a path with no file behind it.
		kept.delete();
		// Port 0 binds any free port; the real one is read back from the server's address.
		HttpServer server = ContactServer.start(0, kept);
		// url1 is static, so its old value is restored in finally for later tests.
		String host = ContactUsActivity.url1;
		try {
			ContactUsActivity.url1 = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			SearchActivity search = launch(SearchActivity.class);
			MenuItem item = shadowOf(search).getOptionsMenu().findItem(R.id.menu_settings);
			assertEquals(text(R.string.contactus), item.getTitle().toString());
			search.onOptionsItemSelected(item);
			Intent intent = nextStarted();
			assertEquals(ContactUsActivity.class.getName(), className(intent));
			// Submitting an empty form only toasts noinput.
			ContactUsActivity empty = launch(ContactUsActivity.class, intent);
			empty.findViewById(R.id.insertbutton).performClick();
			assertEquals(text(R.string.noinput), ShadowToast.getTextOfLatestToast());
			// A new screen for the filled form, so nothing from the empty attempt carries over.
			ContactUsActivity form = launch(ContactUsActivity.class, intent);
			type(form, R.id.editTextinput, "Lights on!");
			type(form, R.id.editText2, "Dana");
			type(form, R.id.editText3, "050-1234567");
			type(form, R.id.editTextMail, "dana@example.com");
			form.findViewById(R.id.insertbutton).performClick();
			// Sending runs in the background, so this waits for the success toast.
			waitFor(() -> text(R.string.succesfulsent).equals(ShadowToast.getTextOfLatestToast()));
			// In the recorded line, the phone loses its dash, and the message becomes Lights_on,
			// with the space turned into an underscore and the exclamation mark dropped.
			assertEquals("type=0 name=Dana phone=0501234567 mail=dana@example.com msg=Lights_on\n",
					new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
		} finally {
			server.stop(0);
			kept.delete();
			ContactUsActivity.url1 = host;
		}
	}
}
