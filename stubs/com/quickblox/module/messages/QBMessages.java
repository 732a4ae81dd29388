// Stand-in for the QuickBlox Android SDK and its server: push subscriptions and push events.
package com.quickblox.module.messages;

import com.quickblox.core.QBCallback;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;

public class QBMessages {
	public static void subscribeToPushNotificationsTask(String registrationId, String deviceId,
			QBEnvironment environment, QBCallback callback) {
		// Ignores the environment, unlike the SDK.
		QBBackend.request(callback, () -> QBBackend.subscribe(registrationId, deviceId));
	}

	public static void getSubscriptions(QBCallback callback) {
		QBBackend.request(callback, QBBackend::getSubscriptions);
	}

	public static void deleteSubscription(int subscriptionId, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.deleteSubscription(subscriptionId));
	}

	public static void createEvent(QBEvent event, QBCallback callback) {
		// Sends only the user IDs, dropping message, type and environment.
		QBBackend.request(callback, () -> QBBackend.createEvent(event.getUserIds()));
	}
}
