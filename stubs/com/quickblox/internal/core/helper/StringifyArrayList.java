// Stand-in for the QuickBlox Android SDK and its server: a list whose text is its items joined by commas.
package com.quickblox.internal.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (T item : this) {
			text.append(text.length() > 0 ? "," : "").append(item);
		}
		return text.toString();
	}
}
