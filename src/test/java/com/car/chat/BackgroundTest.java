/*
 * Robolectric tests of the background paths. They cover the push-registration chain from the main
 * screen through MyService and GCMIntentService, login when the network returns, session restore
 * at boot, and the periodic alarm that starts ChatService. Each test first calls freshBackend and
 * signs up one account, and runs pending work with idle() before asserting.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;

/** Push registration, network back, boot and periodic reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private QBUser user;

	@Before
	public void setUp() {
		freshBackend();
		// The account is signed up here but not stored as this device's login; tests that need a
		// logged-in device call storeLogin themselves.
		user = signUp("dana@example.com", "secret1");
	}

	@Test
	public void mainScreenRegistersThisDeviceForPush() {
		// The fake device id set here must reach the backend as the subscription's device id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-24");
		launch(NavActivity.class);
		Intent start = nextService();
		assertEquals("com.car.chat.MyService", start.getAction());
		// Each service start is driven by hand, with the intent captured from one step fed to the
		// next: MyService registers, GCMIntentService handles the answer, then MyService starts
		// again with the registration id.
		Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
		Intent registration = nextService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration);
		Intent subscribe = nextService();
		// The registration id must come back under Consts.LOGIN, the extra MyService reads.
		assertEquals(registration.getStringExtra("registration_id"), subscribe.getStringExtra(Consts.LOGIN));
		Robolectric.buildService(MyService.class, subscribe).create().startCommand(0, 2);
		idle();
		List<QBSubscription> mine = subscriptions();
		assertEquals(1, mine.size());
		assertEquals("dev-24", mine.get(0).getDevice().getId());
	}

	@Test
	public void networkBackLogsInOnlyWhileActive() throws Exception {
		storeLogin(user, "secret1", "", "Dana");
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// First delivery while the app is not marked active: no login may follow.
		new NetworkStateReceiver().onReceive(app, connected);
		idle();
		assertFalse(CarChat.getInstance().isLogin());
		// After setActive(true), the same connected intent must log in; waitFor polls until the
		// ready flag is set.
		CarChat.getInstance().setActive(true);
		new NetworkStateReceiver().onReceive(app, connected);
		waitFor(() -> CarChat.getInstance().ready);
		assertTrue(CarChat.getInstance().isLogin());
	}

	@Test
	public void bootOpensSessionOfStoredUserOnly() throws Exception {
		QBUsers.signOut(new QBCallbackImpl());
		idle();
		// After sign-out there is no stored login, so the boot receiver must leave the token
		// unchanged, and an update is refused with 403.
		String before = QBAuth.getBaseService().getToken();
		new OnBootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(before, QBAuth.getBaseService().getToken());
		assertEquals(403, updateStatus());
		storeLogin(user, "secret1", "", "Dana");
		new OnBootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// A 200 after storeLogin shows that boot opened a session for the stored account.
		assertEquals(200, updateStatus());
	}

	@Test
	public void alarmFromLaunchStartsChatServiceWhichLogsIn() {
		storeLogin(user, "secret1", "", "Dana");
		launch(SplashActivity.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Two hours in milliseconds, 7,200,000.
		assertEquals(2 * 60 * 60 * 1000L, alarm.getIntervalMs());
		ShadowPendingIntent operation = shadowOf(alarm.operation);
		assertTrue(operation.isService());
		assertEquals(ChatService.class.getName(), className(operation.getSavedIntent()));
		// The chat is logged out before the service starts, so the login that follows comes from
		// ChatService itself.
		assertFalse(QBChatService.getInstance().isLoggedIn());
		Robolectric.buildService(ChatService.class, operation.getSavedIntent()).create().startCommand(0, 1);
		idle();
		assertTrue(QBChatService.getInstance().isLoggedIn());
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Uses a rename of the account to probe the current session and returns the HTTP status of
	 * that update.
	 */
	private int updateStatus() {
		final QBUser change = new QBUser(user.getId());
		change.setFullName("Dana B");
		return ask(cb -> QBUsers.updateUser(change, cb)).getStatusCode();
	}
}
