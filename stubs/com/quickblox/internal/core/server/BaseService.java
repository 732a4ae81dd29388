// Stand-in for the QuickBlox Android SDK and its server: the current session as the SDK sees it.
package com.quickblox.internal.core.server;

import com.quickblox.internal.core.exception.BaseServiceException;

public class BaseService {
	public String getToken() throws BaseServiceException {
		return QBBackend.getToken();
	}
}
