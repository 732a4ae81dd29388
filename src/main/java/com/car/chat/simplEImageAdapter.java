/*
 * Binds a fixed string array to settingsitem rows and takes each row's icon from a parallel array
 * of seven drawables, indexed by the same position.
 */
package com.car.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Settings rows: icon settings0..settings6 by position, then the item text.
 */
public class simplEImageAdapter extends ArrayAdapter<String> {

	/**
	 * Order matters: index i is the icon shown for settings row i.
	 */
	private static final int[] images = { R.drawable.settings0, R.drawable.settings1,
			R.drawable.settings2, R.drawable.settings3, R.drawable.settings4,
			R.drawable.settings5, R.drawable.settings6 };

	public simplEImageAdapter(Context context, String[] items) {
		super(context, R.layout.settingsitem, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(getContext()).inflate(R.layout.settingsitem, parent, false);
		ImageView image = (ImageView) vi.findViewById(R.id.image);
		TextView tv = (TextView) vi.findViewById(R.id.tv);
		// The item array must hold at most seven entries, because position 7 would index past this
		// icon table.
		image.setImageResource(images[position]);
		tv.setText(getItem(position));
		return vi;
	}
}
