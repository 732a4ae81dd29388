/*
 * Covers profile setup from SelectMainActivity through SelectCarModel, the read-only profile
 * screen and the name editor. Each flow is checked against the backend "car" custom object owned
 * by the signed-up user, the stored prefs and the local car table. Setup ends by starting
 * NavActivity with TYPE set. Model picking goes through SelectModelActivity, and its result is
 * handed back to the setup screen by hand.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.model.QBUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Set up, show and edit my profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		freshBackend();
	}

	@Test
	public void carOwnerProfileCreatesRecordAndStoresCar() {
		QBUser user = signUp("dana@example.com", "secret1");
		// The have-a-car button leads to the setup screen with car fields.
		SelectCarModel screen = setupScreen(R.id.havecar);
		type(screen, R.id.editnameevent, "Dana");
		type(screen, R.id.edittextcarnumber, "1234567");
		screen.findViewById(R.id.buttonmodel).performClick();
		Intent pick = nextStarted();
		assertEquals(SelectModelActivity.class.getName(), className(pick));
		SelectModelActivity models = launch(SelectModelActivity.class, pick);
		models.getListView().performItemClick(null, 1, 1);
		// The picked model's result is passed into the setup screen by hand, because separately
		// launched activities do not pass results to each other here.
		shadowOf(screen).receiveResult(pick, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
		// List row 1 picks the model at index 1 of the cartypes array.
		String model = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.cartypes)[1];
		screen.findViewById(R.id.insertevent).performClick();
		// Runs pending work so the backend create callback has finished before the record is read.
		idle();
		QBCustomObject record = record(user);
		assertEquals("Dana", record.getFields().get("name"));
		// The car number and model are stored as lists with one element each, one entry per car.
		assertEquals(Arrays.asList("1234567"), record.getFields().get(Consts.CARNUMBER));
		assertEquals(Arrays.asList(model), record.getFields().get(Consts.MODEL));
		assertStored("Dana", record);
		// The local table now has one car, shown as number/model.
		assertEquals("1234567/" + model + " ", localCars());
	}

	@Test
	public void profileWithoutCarNeedsNameThenCreatesRecord() {
		QBUser user = signUp("dana@example.com", "secret1");
		SelectCarModel screen = setupScreen(R.id.donthavecar);
		// An empty name is refused with a noinput dialog; no record is created and nothing is
		// started.
		screen.findViewById(R.id.insertevent).performClick();
		idle();
		assertEquals(text(R.string.noinput), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(records(user).isEmpty());
		assertNull(nextStarted());
		type(screen, R.id.editnameevent, "Noa");
		screen.findViewById(R.id.insertevent).performClick();
		idle();
		QBCustomObject record = record(user);
		assertEquals("Noa", record.getFields().get("name"));
		// Without a car, the car number field is an empty list rather than absent.
		assertEquals(Collections.emptyList(), record.getFields().get(Consts.CARNUMBER));
		assertStored("Noa", record);
		assertEquals("", localCars());
	}

	@Test
	public void myProfileShowsNameAndCars() {
		// Seeds the stored name and two local cars that the read-only profile screen shows.
		prefs().edit().putString(Consts.NAME, "Dana").commit();
		NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createCar("12", "A");
		db.createCar("34", "B");
		db.close();
		// Settings row 0 opens MyProfileActivity.
		MyProfileActivity screen = settingsRow(0, MyProfileActivity.class);
		assertEquals("Dana", ((TextView) screen.findViewById(R.id.myprofiletext)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.mycarslist);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 of the cars list is the second car created, with number and model in text1 and
		// text2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("34", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("B", ((TextView) row.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void editProfileRenamesRecordAndRefusesEmptyName() {
		QBUser user = signUp("dana@example.com", "secret1");
		// The login is stored together with the id of an existing record created for Dana.
		storeLogin(user, "secret1", createCarRecord("Dana", "12", "A"), "Dana");
		// Settings row 2 opens the name editor, prefilled with the stored name.
		ProfileActivity screen = settingsRow(2, ProfileActivity.class);
		assertEquals("Dana", ((EditText) screen.findViewById(R.id.editnameevent2)).getText().toString());
		type(screen, R.id.editnameevent2, "");
		screen.findViewById(R.id.insertevent2).performClick();
		idle();
		// An empty name is refused with the noinput dialog and leaves the backend record
		// unchanged.
		assertEquals(text(R.string.noinput), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Dana", record(user).getFields().get("name"));
		type(screen, R.id.editnameevent2, "Noa");
		screen.findViewById(R.id.insertevent2).performClick();
		idle();
		assertEquals("Noa", record(user).getFields().get("name"));
		assertEquals("Noa", prefs().getString(Consts.NAME, null));
		// A valid rename updates both the record and the stored name, then closes the editor.
		assertTrue(screen.isFinishing());
	}

	/**
	 * Clicks the given button on SelectMainActivity, checks that it starts SelectCarModel, and
	 * launches that with the same intent.
	 */
	private SelectCarModel setupScreen(int button) {
		launch(SelectMainActivity.class).findViewById(button).performClick();
		Intent intent = nextStarted();
		assertEquals(SelectCarModel.class.getName(), className(intent));
		return launch(SelectCarModel.class, intent);
	}

	/**
	 * Setup must store the name and, under "data", the record's id. It must then start NavActivity
	 * with TYPE true, the flag that makes it show its share dialog.
	 */
	private static void assertStored(String name, QBCustomObject record) {
		assertEquals(name, prefs().getString(Consts.NAME, null));
		assertEquals(record.getCustomObjectId(), prefs().getString("data", null));
		Intent nav = nextStarted();
		assertEquals(NavActivity.class.getName(), className(nav));
		assertTrue(nav.getBooleanExtra(Consts.TYPE, false));
	}

	/**
	 * Fails unless the user owns exactly one record.
	 */
	private static QBCustomObject record(QBUser user) {
		List<QBCustomObject> found = records(user);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/**
	 * Queries the "car" class for objects whose user_id is this user's id, and casts the answer to
	 * read the object list.
	 */
	private static List<QBCustomObject> records(QBUser user) {
		final QBCustomObjectRequestBuilder mine = new QBCustomObjectRequestBuilder();
		mine.eq("user_id", user.getId());
		return ((QBCustomObjectLimitedResult) ask(cb -> QBCustomObjects.getObjects("car", mine, cb))).getCustomObjects();
	}
}
