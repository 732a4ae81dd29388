// Stand-in for the QuickBlox Android SDK and its server: a push event to some users.
package com.quickblox.module.messages.model;

import com.quickblox.internal.core.helper.StringifyArrayList;

public class QBEvent {
	private QBNotificationType notificationType;
	private QBEnvironment environment;
	private String message;
	private StringifyArrayList<Integer> userIds;

	public void setNotificationType(QBNotificationType notificationType) { this.notificationType = notificationType; }
	public void setEnvironment(QBEnvironment environment) { this.environment = environment; }
	public void setMessage(String message) { this.message = message; }
	public void setUserIds(StringifyArrayList<Integer> userIds) { this.userIds = userIds; }
	public StringifyArrayList<Integer> getUserIds() { return userIds; }
}
