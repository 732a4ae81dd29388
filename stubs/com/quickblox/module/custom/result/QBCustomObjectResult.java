// Stand-in for the QuickBlox Android SDK and its server: answer carrying one record.
package com.quickblox.module.custom.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.custom.model.QBCustomObject;

public class QBCustomObjectResult extends Result {
	private final QBCustomObject customObject;

	public QBCustomObjectResult(QBCustomObject customObject) {
		super(200);
		this.customObject = customObject;
	}

	public QBCustomObject getCustomObject() {
		return customObject;
	}
}
