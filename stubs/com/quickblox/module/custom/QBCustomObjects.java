// Stand-in for the QuickBlox Android SDK and its server: custom object records.
package com.quickblox.module.custom;

import com.quickblox.core.QBCallback;
import com.quickblox.internal.core.server.QBBackend;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * Each call goes to QBBackend.request rather than to the SDK's REST server.
 */
public class QBCustomObjects {
	public static void createObject(QBCustomObject object, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.createObject(object));
	}

	public static void updateObject(QBCustomObject object, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.updateObject(object));
	}

	public static void getObjects(String className, QBCustomObjectRequestBuilder builder, QBCallback callback) {
		QBBackend.request(callback, () -> QBBackend.getObjects(className, builder));
	}
}
