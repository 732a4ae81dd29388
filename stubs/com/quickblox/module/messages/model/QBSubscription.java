// Stand-in for the QuickBlox Android SDK and its server: a user's push subscription for one device.
package com.quickblox.module.messages.model;

public class QBSubscription {
	private final Integer id, userId;
	private final QBDevice device;
	private final String registrationId;

	public QBSubscription(Integer id, Integer userId, QBDevice device, String registrationId) {
		this.id = id;
		this.userId = userId;
		this.device = device;
		this.registrationId = registrationId;
	}

	public Integer getId() { return id; }
	public Integer getUserId() { return userId; }
	public QBDevice getDevice() { return device; }

	@Override
	public String toString() {
		return "QBSubscription{id=" + id + ", user=" + userId + ", device=" + device.getId() + ", registration=" + registrationId + "}";
	}
}
