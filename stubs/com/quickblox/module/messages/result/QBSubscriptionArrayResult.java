// Stand-in for the QuickBlox Android SDK and its server: answer carrying push subscriptions.
package com.quickblox.module.messages.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBSubscriptionArrayResult extends Result {
	private final ArrayList<QBSubscription> subscriptions;

	public QBSubscriptionArrayResult(ArrayList<QBSubscription> subscriptions) {
		super(200);
		this.subscriptions = subscriptions;
	}

	public ArrayList<QBSubscription> getSubscriptions() {
		return subscriptions;
	}
}
