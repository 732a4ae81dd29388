// Stand-in for the QuickBlox Android SDK and its server: answer of a push subscription request.
package com.quickblox.module.messages.result;

import com.quickblox.module.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBSubscribeToPushNotificationsResult extends QBSubscriptionArrayResult {
	public QBSubscribeToPushNotificationsResult(ArrayList<QBSubscription> subscriptions) {
		super(subscriptions);
	}
}
