// Stand-in for the QuickBlox Android SDK and its server: a record of a custom class.
package com.quickblox.module.custom.model;

import java.util.Date;
import java.util.HashMap;

/**
 * Keeps fewer properties than the SDK's record, which also carries an update time and a parent id.
 */
public class QBCustomObject {
	private String className, customObjectId;
	private Integer userId;
	private Date createdAt;
	private HashMap<String, Object> fields = new HashMap<String, Object>();

	public QBCustomObject() {
	}

	public QBCustomObject(String className) {
		this.className = className;
	}

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getCustomObjectId() { return customObjectId; }
	public void setCustomObjectId(String customObjectId) { this.customObjectId = customObjectId; }
	public Integer getUserId() { return userId; }
	public void setUserId(Integer userId) { this.userId = userId; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
	public HashMap<String, Object> getFields() { return fields; }
	public void setFields(HashMap<String, Object> fields) { this.fields = fields; }
}
