// Stand-in for the QuickBlox Android SDK and its server: a user account.
package com.quickblox.module.users.model;

import com.quickblox.internal.core.helper.StringifyArrayList;

import java.util.Date;

/**
 * Keeps fewer properties than the SDK's user, which also has external and social-network ids and
 * an update time.
 */
public class QBUser {
	private Integer id;
	private String email, login, password, fullName, website, phone;
	private StringifyArrayList<String> tags;
	private Date createdAt;

	public QBUser() {
	}

	public QBUser(Integer id) {
		this.id = id;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	public String getWebsite() { return website; }
	public void setWebsite(String website) { this.website = website; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public StringifyArrayList<String> getTags() { return tags; }
	public void setTags(StringifyArrayList<String> tags) { this.tags = tags; }
	public Date getCreatedAt() { return createdAt; }
	public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
}
