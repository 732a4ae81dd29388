/*
 * Checks where SplashActivity goes at start, as the next activity it starts. With no stored login
 * it goes to SelectLoginActivity, and with a stored login whose password works it goes to
 * NavActivity. With a stored password that fails, it shows a retry dialog and starts nothing. Each
 * test first calls freshBackend, and signUp then storeLogin set up the account the splash screen
 * reads.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quickblox.module.users.model.QBUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen opens a QuickBlox session and routes by the stored login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		freshBackend();
	}

	@Test
	public void firstLaunchShowsSignIn() {
		launch(SplashActivity.class);
		assertEquals(SelectLoginActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void storedUserGoesToMainScreen() {
		QBUser user = signUp("dana@example.com", "secret1");
		// The stored password matches the signed-up one, so the session opened at launch succeeds.
		storeLogin(user, "secret1", "", "Dana");
		launch(SplashActivity.class);
		assertEquals(NavActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void failedSessionOffersTryAgain() {
		QBUser user = signUp("dana@example.com", "secret1");
		// The stored password differs from the one signed up with, so opening the session at
		// launch fails.
		storeLogin(user, "wrong", "", "Dana");
		launch(SplashActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(R.string.tryagain), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Nothing is started while the retry dialog waits for the user.
		assertEquals(null, nextStarted());
	}
}
