// Stand-in for the QuickBlox Android SDK and its server: answer carrying a user.
package com.quickblox.module.users.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.users.model.QBUser;

public class QBUserResult extends Result {
	private final QBUser user;

	public QBUserResult(QBUser user) {
		// Status is always 200 here, unlike the SDK, where it comes from the server's reply.
		super(200);
		this.user = user;
	}

	public QBUser getUser() {
		return user;
	}
}
