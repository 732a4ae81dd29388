/*
 * An unbound started service that performs one push-registration step per start command and then
 * stops itself.
 */
package com.car.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;

/**
 * Push registration. Started with no extras it registers with GCM; GCMIntentService.onRegistered
 * starts it again with the registration id under Consts.LOGIN, which subscribes this device to
 * QuickBlox push.
 */
public class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String registrationID = (intent != null) ? intent.getStringExtra(Consts.LOGIN) : null;
		if (registrationID != null)
			new OnBootBroadcastReceiver().subscribeToPushNotifications(registrationID, this);
		else
			GCMRegistrar.register(this, Consts.GSM_SENDER);
		// stopSelf(startId) stops only when no later start is pending, and START_NOT_STICKY keeps
		// the system from recreating the service after its process is killed unless a new start
		// arrives.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
