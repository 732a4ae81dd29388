// Stand-in for Google's GCM client library and push service (a host that can't be had here): it
// answers a registration as the push service does, with a REGISTRATION intent to this app's service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName());
		// A random id answers at once, where the library asks the push service.
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.REGISTRATION).setPackage(context.getPackageName());
		intent.putExtra("unregistered", context.getPackageName());
		context.startService(intent);
	}
}
