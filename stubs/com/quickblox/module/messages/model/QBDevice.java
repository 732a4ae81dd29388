// Stand-in for the QuickBlox Android SDK and its server: a subscribed device.
package com.quickblox.module.messages.model;

public class QBDevice {
	private final String id;

	public QBDevice(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
