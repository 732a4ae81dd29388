// Stand-in for the QuickBlox Android SDK and its server: a custom object query (filters, order, limit) and its evaluation.
package com.quickblox.internal.module.custom.request;

import com.quickblox.module.custom.model.QBCustomObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QBCustomObjectRequestBuilder {
	private final List<Map.Entry<String, Object[]>> filters = new ArrayList<Map.Entry<String, Object[]>>();
	private String sortDescField;
	private int limit;

	public void eq(String field, Object value) {
		in(field, value);
	}

	public void in(String field, Object... values) {
		filters.add(new SimpleEntry<String, Object[]>(field, values));
	}

	public void sortDesc(String field) {
		sortDescField = field;
	}

	public void setPagesLimit(int limit) {
		this.limit = limit;
	}

	/** The records among these that match every filter, in the asked order, at most the limit. */
	public ArrayList<QBCustomObject> select(List<QBCustomObject> records) {
		// The real builder only turns filters, order and limit into request parameters and the
		// server does the matching; this stub matches records here instead, and a limit of zero or
		// less keeps every match.
		ArrayList<QBCustomObject> found = new ArrayList<QBCustomObject>();
		for (QBCustomObject record : records) {
			if (matches(record)) {
				found.add(record);
			}
		}
		if (sortDescField != null) {
			Collections.reverse(found); // equal keys: newest first
			found.sort((a, b) -> compare(value(b, sortDescField), value(a, sortDescField)));
		}
		return limit > 0 && found.size() > limit ? new ArrayList<QBCustomObject>(found.subList(0, limit)) : found;
	}

	// A field matches when it, or one element of an array field, equals one of the values.
	private boolean matches(QBCustomObject record) {
		for (Map.Entry<String, Object[]> filter : filters) {
			Object value = value(record, filter.getKey());
			Collection<?> have = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
			boolean hit = false;
			for (Object wanted : filter.getValue()) {
				for (Object item : have) {
					hit |= String.valueOf(item).equals(String.valueOf(wanted));
				}
			}
			if (!hit) {
				return false;
			}
		}
		return true;
	}

	private static Object value(QBCustomObject record, String field) {
		if (field.equals("user_id")) {
			return record.getUserId();
		}
		return field.equals("created_at") ? record.getCreatedAt() : record.getFields().get(field);
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
