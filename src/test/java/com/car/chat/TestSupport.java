package com.car.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the job tests: a fresh back end, users and "car" records made through the
 * QuickBlox stand-in, the stored login the app keeps, and running what the app posts or starts.
 */
final class TestSupport {

	/** A back end with no state, configured as the app configures it. */
	static void freshBackend() {
		QBBackend.reset();
		QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
	}

	/** Runs what is posted to the main thread: the back end's answers among them. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds (the app hands some work to threads of its own). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		if (!condition.call())
			throw new AssertionError("condition not reached");
	}

	/** Registers a user on the back end; that user is then signed in. */
	static QBUser signUp(String email, String password) {
		QBUser user = new QBUser();
		user.setEmail(email);
		user.setPassword(password);
		final QBUser[] made = new QBUser[1];
		QBUsers.signUpSignInTask(user, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				made[0] = ((QBUserResult) result).getUser();
			}
		});
		idle();
		assertNotNull(made[0]);
		return made[0];
	}

	/** Creates the signed-in user's "car" record (comma-joined lists) and gives its id. */
	static String createCarRecord(String name, String numbers, String models) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("name", name);
		fields.put("url", "");
		fields.put(Consts.CARNUMBER, numbers);
		fields.put(Consts.MODEL, models);
		QBCustomObject record = new QBCustomObject("car");
		record.setFields(fields);
		final String[] id = new String[1];
		QBCustomObjects.createObject(record, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				id[0] = ((QBCustomObjectResult) result).getCustomObject().getCustomObjectId();
			}
		});
		idle();
		assertNotNull(id[0]);
		return id[0];
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The login the app stores for an e-mail user past the first launch. */
	static void storeLogin(QBUser user, String password, String recordId, String name) {
		prefs().edit().putInt("userid", user.getId()).putString(Consts.EMAIL, user.getEmail())
				.putString(Consts.PASSWORD, password).putBoolean("first", false)
				.putString(Consts.MYDATA, recordId).putString(Consts.NAME, name).commit();
	}

	/** Creates, starts and resumes an activity as Android does, then runs what it posted. */
	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The next activity the app started, or null. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}
}
