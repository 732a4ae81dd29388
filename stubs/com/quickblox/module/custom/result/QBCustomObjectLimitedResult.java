// Stand-in for the QuickBlox Android SDK and its server: answer carrying the records a query found.
package com.quickblox.module.custom.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.custom.model.QBCustomObject;

import java.util.ArrayList;

public class QBCustomObjectLimitedResult extends Result {
	private final ArrayList<QBCustomObject> customObjects;

	public QBCustomObjectLimitedResult(ArrayList<QBCustomObject> customObjects) {
		super(200);
		this.customObjects = customObjects;
	}

	public ArrayList<QBCustomObject> getCustomObjects() {
		return customObjects;
	}
}
