/*
 * Dispatches the intents an IntentService hands to its worker thread: registration answers and
 * received push messages go to the two subclass hooks, and any other action is dropped.
 */
package com.car.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the old C2DM service: a registration answer carrying an error goes to onError, a
 * received message to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		// The sender id only becomes the IntentService worker-thread name here.
		super(senderId);
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			// A registration answer without an "error" extra does nothing in this class; onMessage
			// gets the whole intent, so subclasses read their own extras.
			String error = intent.getStringExtra("error");
			if (error != null)
				onError(this, error);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
