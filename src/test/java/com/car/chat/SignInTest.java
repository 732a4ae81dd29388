/*
 * Robolectric tests of the login screens, driven as a user would drive them. SelectLoginActivity's
 * buttons lead to the sign-up form, the Facebook flow or the forgot-password dialog, and the
 * sign-up screen's link leads to the terms screen. Each test fills and submits the form, runs the
 * main looper, then checks the next started activity, the latest toast, the stored preferences and
 * the local cars table against what the in-memory QuickBlox back end holds. Back-end answers are
 * posted to the main looper, so every step ends by idling. setUp and tearDown keep back-end state
 * and the Facebook account from leaking between tests.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quickblox.core.result.Result;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, sign in by e-mail and Facebook, forgot password, terms. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		// QBBackend keeps users, records and the session in static fields, so each test starts
		// with none of them and with the app id set again.
		freshBackend();
	}

	@After
	public void tearDown() {
		// Only the Facebook tests set this property; if it stayed set, a later test's Facebook
		// login would open a session instead of failing.
		System.clearProperty("facebook.account");
	}

	@Test
	public void registerMakesUserAndAsksForProfile() {
		// The register button's form creates an account, while the byemail button's form signs in
		// to an existing one, as the other tests show.
		SignUpUserActivity screen = signUpScreen(R.id.register);
		submit(screen, "dana@example.com", "secret1");
		// A fresh account has no car record yet, so the profile screen is expected rather than
		// NavActivity.
		assertEquals(SelectMainActivity.class.getName(), className(nextStarted()));
		Result signIn = qbSignIn("dana@example.com", "secret1");
		assertTrue(signIn.isSuccess());
		// The stored int is boxed so both sides compare as Integer, and the default of -1 makes a
		// missing key fail.
		assertEquals(((QBUserResult) signIn).getUser().getId(), (Integer) prefs().getInt("userid", -1));
		assertEquals("dana@example.com", prefs().getString(Consts.EMAIL, null));
		assertEquals("secret1", prefs().getString(Consts.PASSWORD, null));
	}

	@Test
	public void registerTakenEmailSaysAlreadyExists() {
		// Taking the address first, with another password, makes the back end refuse the
		// registration.
		signUp("dana@example.com", "other");
		submit(signUpScreen(R.id.register), "dana@example.com", "secret1");
		assertEquals(text(R.string.alreadyexist), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		// The refused registration must not have changed the existing account's password.
		assertFalse(qbSignIn("dana@example.com", "secret1").isSuccess());
	}

	@Test
	public void signInCopiesCarsOfRecord() {
		signUp("dana@example.com", "secret1");
		// The record belongs to the back end's session user, which is the account signUp just
		// made.
		String id = createCarRecord("Dana", "12,34", "A,B");
		submit(signUpScreen(R.id.byemail), "dana@example.com", "secret1");
		assertEquals(NavActivity.class.getName(), className(nextStarted()));
		// Numbers "12,34" and models "A,B" pair up by position into the rows 12/A and 34/B, each
		// followed by a space.
		assertEquals("12/A 34/B ", localCars());
		assertEquals("Dana", prefs().getString(Consts.NAME, null));
		assertEquals(id, prefs().getString("data", null));
	}

	@Test
	public void signInWithoutRecordAsksForProfileAndWrongPasswordIsRefused() {
		signUp("dana@example.com", "secret1");
		// The wrong password is refused with a toast and no screen is started; a new form then
		// signs in with the right password.
		submit(signUpScreen(R.id.byemail), "dana@example.com", "wrong");
		assertEquals(text(R.string.wrongpassword), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		submit(signUpScreen(R.id.byemail), "dana@example.com", "secret1");
		// This user has no car record, so the profile screen is expected instead of NavActivity.
		assertEquals(SelectMainActivity.class.getName(), className(nextStarted()));
	}

	@Test
	public void facebookNewUserAsksForProfileKnownUserGetsCars() {
		// openActiveSession signs in this account, and the access token depends only on the
		// account, so the second sign-in reaches the user that the first one created.
		System.setProperty("facebook.account", "100200");
		Intent first = facebookSignIn();
		assertEquals(SelectMainActivity.class.getName(), className(first));
		// The profile screen receives the Facebook account id as an extra.
		assertEquals("100200", first.getStringExtra(Consts.FACEBOOK));
		// The record is made for the back end's session user; the assertions below expect that
		// user to be the Facebook one.
		createCarRecord("Avi", "55,66", "C,D");
		assertEquals(NavActivity.class.getName(), className(facebookSignIn()));
		assertEquals("55/C 66/D ", localCars());
		assertEquals("Avi", prefs().getString(Consts.NAME, null));
	}

	@Test
	public void facebookLoginFailedHidesProgressAndSaysWhy() {
		// Without the facebook.account property the session opens in a failed state, so nothing
		// starts and the toast must show the exception's message.
		assertNull(facebookSignIn());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("no Facebook account signed in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotPasswordToastsOutcome() {
		signUp("dana@example.com", "secret1");
		// The spaces around the address must not stop the match, and the back end only ignores
		// case, so success means the app trimmed them.
		remind(" dana@example.com ");
		assertEquals(text(R.string.succesfulsent), ShadowToast.getTextOfLatestToast());
		remind("nobody@example.com");
		// The expected toast text is taken from the back end's own answer for the unknown address,
		// which is a 404 with its error text.
		Result answer = ask(cb -> QBUsers.resetPassword("nobody@example.com", cb));
		assertEquals(404, answer.getStatusCode());
		assertEquals(answer.getErrors().get(0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsShown() {
		// Clicking the terms link only starts TakanonActivity; that intent is then launched so the
		// test can read the text it shows.
		launch(SignUpUserActivity.class).findViewById(R.id.takanontv2).performClick();
		Intent intent = nextStarted();
		assertEquals(TakanonActivity.class.getName(), className(intent));
		TakanonActivity terms = launch(TakanonActivity.class, intent);
		assertEquals(text(R.string.takanondetails),
				((TextView) terms.findViewById(R.id.textViewTakanon2)).getText().toString());
	}

	/**
	 * Opens the login chooser, clicks the given button and launches the sign-up screen with the
	 * intent that was started, so that intent's extras reach the screen.
	 */
	private SignUpUserActivity signUpScreen(int button) {
		launch(SelectLoginActivity.class).findViewById(button).performClick();
		Intent intent = nextStarted();
		assertEquals(SignUpUserActivity.class.getName(), className(intent));
		return launch(SignUpUserActivity.class, intent);
	}

	private void submit(SignUpUserActivity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.login)).setText(email);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.sign_up_btn).performClick();
		// Runs the back end's posted answer and whatever the app does with it, so the toast and
		// the started activity are ready to check.
		idle();
	}

	/**
	 * Gives null when the login starts no activity.
	 */
	private Intent facebookSignIn() {
		launch(SelectLoginActivity.class).findViewById(R.id.byfacebook).performClick();
		idle();
		return nextStarted();
	}

	private void remind(String email) {
		launch(SelectLoginActivity.class).findViewById(R.id.forgotpassword).performClick();
		// The forgot-password button is expected to show an AlertDialog whose view is the address
		// field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Signs in through the SDK, bypassing the screens, to see what the back end holds for this
	 * e-mail and password.
	 */
	private static Result qbSignIn(String email, String password) {
		QBUser user = new QBUser();
		user.setEmail(email);
		user.setPassword(password);
		return ask(cb -> QBUsers.signInByEmail(user, cb));
	}
}
