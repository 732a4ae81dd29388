/*
 * Adapts a list of string maps, one per user, to useritem rows. A row loads the avatar through the
 * shared ImageLoader only when "file" holds a non-empty url, shows car number and model together,
 * and shows the "msg" badge only outside search mode and only for a positive count. Positions
 * double as item ids.
 */
package com.car.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * User rows: avatar, name, car number and model, unread count.
 */
public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Map<String, String>> data;
	// true for search results, which never show the unread count.
	private boolean search;

	public LazyAdapter(Activity a, ArrayList<Map<String, String>> d, boolean search) {
		activity = a;
		data = d;
		this.search = search;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(activity).inflate(R.layout.useritem, parent, false);
		Map<String, String> user = data.get(position);
		ImageView avatar = (ImageView) vi.findViewById(R.id.avatar);
		TextView text1 = (TextView) vi.findViewById(R.id.text1);
		TextView text2 = (TextView) vi.findViewById(R.id.text2);
		TextView text3 = (TextView) vi.findViewById(R.id.text3);

		String url = user.get("file");
		if (url != null && url.length() > 0) {
			ImageLoader.getInstance().displayImage(url, avatar);
		} else {
			// Clearing the image matters on recycled rows, where the previous user's avatar would
			// otherwise stay.
			avatar.setImageDrawable(null);
		}
		text1.setText(user.get(Consts.NAME));
		// A missing key is printed as the text "null" by string concatenation, for example
		// "12-345-67 null".
		text2.setText(user.get(Consts.CARNUMBER) + " " + user.get(Consts.MODEL));
		// Every map must carry "msg" as a decimal integer, even in search mode, because it is
		// parsed before the mode is checked; "0" hides the badge.
		int msgs = Integer.parseInt(user.get("msg"));
		if (!search && msgs > 0) {
			text3.setText(Integer.toString(msgs));
			text3.setVisibility(View.VISIBLE);
		} else {
			text3.setVisibility(View.GONE);
		}
		return vi;
	}
}
