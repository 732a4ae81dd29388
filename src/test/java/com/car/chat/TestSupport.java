/*
 * Static helpers that the activity tests share. They reset and configure the in-memory QuickBlox
 * back end and make SDK requests synchronously by idling the main looper until the callback has
 * fired. They also read what the app stored locally, namely the preferences and the cars table,
 * and they launch activities or follow the ones the app started. Back-end answers only arrive when
 * the main looper runs, so ask, launch and the tests' steps all call idle, while waitFor covers
 * work the app runs on threads of its own.
 */
package com.car.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBSubscription;
import com.quickblox.module.messages.result.QBSubscriptionArrayResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the tests: a fresh back end, users and "car" records made through the
 * QuickBlox stand-in, the stored login the app keeps, and running what the app posts or starts.
 */
final class TestSupport {

	/** A back end with no state, configured as the app configures it. */
	static void freshBackend() {
		QBBackend.reset();
		// Only the app id reaches QBBackend, where it becomes part of every chat address.
		QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
	}

	/** Runs what is posted to the main thread: the back end's answers among them. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds (the app hands some work to threads of its own). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of idling plus a 10 ms sleep, roughly five seconds in all, before
		// giving up.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Checked once more so that a condition reached in the last round still passes.
		if (!condition.call())
			throw new AssertionError("condition not reached");
	}

	/** Registers a user on the back end; that user is then signed in. */
	static QBUser signUp(String email, String password) {
		final QBUser user = new QBUser();
		user.setEmail(email);
		user.setPassword(password);
		// Meant for an unused e-mail: a refused sign-up answers with a plain Result, which this
		// cast does not accept.
		return ((QBUserResult) ask(cb -> QBUsers.signUpSignInTask(user, cb))).getUser();
	}

	/** Creates the signed-in user's "car" record (comma-joined lists) and gives its id. */
	static String createCarRecord(String name, String numbers, String models) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("name", name);
		fields.put("url", "");
		// The lists go in as comma-joined strings; the back end turns the fields that its schema
		// lists as arrays into lists split at the commas.
		fields.put(Consts.CARNUMBER, numbers);
		fields.put(Consts.MODEL, models);
		final QBCustomObject record = new QBCustomObject("car");
		record.setFields(fields);
		return ((QBCustomObjectResult) ask(cb -> QBCustomObjects.createObject(record, cb))).getCustomObject()
				.getCustomObjectId();
	}

	/** Makes a request through the SDK and gives the back end's answer. */
	static Result ask(Consumer<QBCallback> call) {
		// A one-element array lets the anonymous callback hand the result out, because a captured
		// local would have to be effectively final.
		final Result[] answer = new Result[1];
		call.accept(new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				answer[0] = result;
			}
		});
		// QBBackend posts its answer to the main looper, so one idle runs the callback;
		// assertNotNull fails the test when no answer came in that pass.
		idle();
		assertNotNull(answer[0]);
		return answer[0];
	}

	/** The signed-in user's push subscriptions. */
	static List<QBSubscription> subscriptions() {
		// The cast assumes a session user exists; without one the back end answers 401 with a
		// plain Result.
		return ((QBSubscriptionArrayResult) ask(QBMessages::getSubscriptions)).getSubscriptions();
	}

	/** The local cars table as "number/model " entries. */
	static String localCars() {
		// Opens its own connection to the app's database, so it sees whatever the app has written
		// there.
		NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchCars();
		String cars = "";
		while (c.moveToNext())
			cars += c.getString(1) + "/" + c.getString(2) + " ";
		c.close();
		db.close();
		return cars;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The login the app stores for an e-mail user past the first launch. */
	static void storeLogin(QBUser user, String password, String recordId, String name) {
		// commit writes synchronously, so the values are in place before the next screen that
		// reads them is launched.
		prefs().edit().putInt("userid", user.getId()).putString(Consts.EMAIL, user.getEmail())
				.putString(Consts.PASSWORD, password).putBoolean("first", false)
				.putString(Consts.MYDATA, recordId).putString(Consts.NAME, name).commit();
	}

	/** Creates, starts and resumes an activity as Android does, then runs what it posted. */
	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs what the lifecycle callbacks posted, including back-end answers to requests made
		// during them.
		idle();
		return activity;
	}

	static <T extends Activity> T launch(Class<T> type) {
		// An explicit intent for the class with no extras, as if another screen had started it
		// plainly.
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Taps a row of the settings tab and opens the screen it starts. */
	static <T extends Activity> T settingsRow(int row, Class<T> type) {
		((AdapterView<?>) launch(SettingListActivity.class).findViewById(R.id.list)).performItemClick(null, row, row);
		// The row serves as both position and id; the tapped row is expected to start an activity
		// of the given type.
		Intent intent = nextStarted();
		assertEquals(type.getName(), className(intent));
		return launch(type, intent);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The next activity the app started, or null. */
	static Intent nextStarted() {
		// Each call takes one intent off Robolectric's queue of started activities, so a second
		// call gives the next one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}
}
