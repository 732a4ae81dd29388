/*
 * Drives the main tab screen, the settings list's share and log out rows, and the NavActivity
 * share dialog. It checks what each starts, holds or wipes. Screens are launched through
 * TestSupport helpers, and nextStarted reads, one at a time, the activities they start. The log
 * out tests seed prefs, the local car table and backend push subscriptions first, then check that
 * all of it is gone or trimmed. idle and waitFor let background callbacks finish before each
 * assertion.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBSubscription;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

/** The main screen, share and log out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Gives the system services and the shadow's started-service list that the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		freshBackend();
	}

	@Test
	public void mainScreenLogsInStartsPushAndReleasesOnDestroy() throws Exception {
		storeLogin(signUp("dana@example.com", "secret1"), "secret1", "", "Dana");
		launch(SplashActivity.class);
		// Builds NavActivity from the intent the splash screen started, so it gets the same
		// extras.
		ActivityController<NavActivity> nav = Robolectric.buildActivity(NavActivity.class, nextStarted()).setup();
		idle();
		int[] tabs = { R.string.search, R.string.chats, R.string.settings };
		Class<?>[] screens = { SearchActivity.class, RecentActivity.class, SettingListActivity.class };
		// Each tab is looked up by its label text, so tab i must open screens[i]; for example, the
		// chats tab must open RecentActivity.
		for (int i = 0; i < 3; i++)
			assertEquals(screens[i].getName(), className(shadowOf(shadowOf(nav.get().getTabHost())
					.getSpecByTag(text(tabs[i]))).getContentAsIntent()));
		// Login and the ready flag are set from background callbacks, so this waits for both.
		waitFor(() -> CarChat.getInstance().isLogin() && CarChat.getInstance().ready);
		// MyService is started by action alone, which only works because the service-intent check
		// is shadowed out.
		assertNotNull(startedService("com.car.chat.MyService", null));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// While the screen is alive it holds one alarm, a wake lock and exactly one wifi lock.
		assertEquals(1, wifi.getActiveLockCount());
		// Destroying the screen must release all three: the wake lock is no longer held, no wifi
		// lock is active and no alarm is left.
		nav.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, wifi.getActiveLockCount());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void shareFromSettingsAndFromMainScreenDialog() {
		ListView list = (ListView) launch(SettingListActivity.class).findViewById(R.id.list);
		// Row 5 of the settings list is share; the view argument is null because only the position
		// is used.
		list.performItemClick(null, 5, 5);
		assertSharesText(nextStarted());
		// A true TYPE extra makes NavActivity show its share dialog.
		launch(NavActivity.class, new Intent(app, NavActivity.class).putExtra(Consts.TYPE, true));
		while (nextStarted() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSharesText(nextStarted());
	}

	@Test
	public void logOutDeletesThisDeviceSubscriptionAndWipes() throws Exception {
		QBUser user = signUp("dana@example.com", "secret1");
		storeLogin(user, "secret1", "", "Dana");
		// This device's id is dev-20, which matches only the second subscription below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-20");
		QBMessages.subscribeToPushNotificationsTask("reg-1", "dev-1", Consts.ENV, new QBCallbackImpl());
		// Two subscriptions for the same user on different devices, so log out must tell them
		// apart.
		QBMessages.subscribeToPushNotificationsTask("reg-20", "dev-20", Consts.ENV, new QBCallbackImpl());
		idle();
		NotesDbAdapter db = new NotesDbAdapter(app).open();
		// A local car row, so the wipe can be checked afterwards.
		db.createCar("12-345-67", "Mazda");
		db.close();
		// Connects chat first, so log out has a chat login to end.
		CarChat.getInstance().connect();
		waitFor(() -> CarChat.getInstance().ready);
		ListView list = (ListView) launch(SettingListActivity.class).findViewById(R.id.list);
		// Row 6 is log out; the dialog's positive button confirms it.
		list.performItemClick(null, 6, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Looks for a started registration-action intent carrying an "unregistered" extra.
		assertNotNull(startedService("com.google.android.c2dm.intent.REGISTRATION", "unregistered"));
		assertFalse(QBChatService.getInstance().isLoggedIn());
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(0, new NotesDbAdapter(app).open().getCarsCount());
		Intent splash = nextStarted();
		assertEquals(SplashActivity.class.getName(), className(splash));
		// The splash screen is reopened with finish set, and since prefs are now empty,
		// relaunching it goes to sign in.
		assertTrue(splash.getBooleanExtra("finish", false));
		launch(SplashActivity.class, splash);
		assertEquals(SelectLoginActivity.class.getName(), className(nextStarted()));
		// Signs the same user back in before reading what subscriptions remain.
		user.setPassword("secret1");
		QBUsers.signInByEmail(user, new QBCallbackImpl());
		idle();
		List<QBSubscription> left = subscriptions();
		assertEquals(1, left.size());
		// Only dev-1 is left: dev-20 matched this device's id, so only that one was deleted.
		assertEquals("dev-1", left.get(0).getDevice().getId());
	}

	@Test
	public void logOutFailureHidesProgressAndNoSubscriptionStillLogsOut() {
		SettingListActivity settings = launch(SettingListActivity.class);
		// With no stored login, log out fails: the progress bar is hidden again, the error is
		// toasted and nothing is started.
		logOut(settings);
		assertEquals(View.GONE, settings.findViewById(R.id.progressBar1).getVisibility());
		assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		// With a login but no push subscription at all, log out still wipes prefs and returns to
		// the splash screen.
		storeLogin(signUp("dana@example.com", "secret1"), "secret1", "", "Dana");
		logOut(settings);
		assertEquals(View.GONE, settings.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(SplashActivity.class.getName(), className(nextStarted()));
	}

	/**
	 * Clicks row 6, confirms with the positive button, then runs pending work so the log out
	 * callbacks finish.
	 */
	private static void logOut(SettingListActivity settings) {
		((ListView) settings.findViewById(R.id.list)).performItemClick(null, 6, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Expects a chooser whose wrapped intent sends the status_update string as text/plain.
	 */
	private void assertSharesText(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(text(R.string.status_update), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Returns the first started service whose action matches and, when extra is not null, that
	 * carries the extra; a null extra matches any intent with that action. Returns null if none
	 * match.
	 */
	private Intent startedService(String action, String extra) {
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if (action.equals(intent.getAction()) && (extra == null || intent.hasExtra(extra)))
				return intent;
		return null;
	}
}
