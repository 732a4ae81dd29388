// Stand-in for the QuickBlox Android SDK and its server: map entries as prefix + key=value, joined by a separator.
package com.quickblox.internal.core.helper;

import java.util.Map;

public class ToStringHelper {
	public static String toString(Map<?, ?> map, String prefix, String separator) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			text.append(text.length() > 0 ? separator : "").append(prefix)
					.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}
}
