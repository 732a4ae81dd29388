/*
 * Binds the ChatMessage list held by the ArrayAdapter to list_item_message rows, reusing recycled
 * rows. Each row shows the text and the send time as hours and minutes, and takes both its
 * alignment and its bubble background from the message's side flag.
 */
package com.car.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Chat rows: my messages on the left with the outgoing background, the friend's on the right.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * One formatter per adapter, used from getView; a message sent at 14:05:59 shows as "14:05",
	 * with no date part.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
		super(context, R.layout.list_item_message, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Rows are recycled, so every property is set again below on each call; a reused row would
		// otherwise keep the previous message's alignment and background.
		if (vi == null)
			vi = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message, parent, false);
		ChatMessage cm = getItem(position);
		LinearLayout content = (LinearLayout) vi.findViewById(R.id.content);
		LinearLayout contentWithBackground = (LinearLayout) vi.findViewById(R.id.contentWithBackground);
		TextView txtMessage = (TextView) vi.findViewById(R.id.txtMessage);
		TextView txtInfo = (TextView) vi.findViewById(R.id.txtInfo);

		txtMessage.setText(cm.getMessage());
		txtInfo.setText(timeFormat.format(cm.getTime()));
		int gravity = cm.isLeftSide() ? Gravity.LEFT : Gravity.RIGHT;
		content.setGravity(gravity);
		contentWithBackground.setGravity(gravity);
		contentWithBackground.setBackgroundResource(cm.isLeftSide()
				? R.drawable.outgoing_message_bg : R.drawable.incoming_message_bg);
		return vi;
	}
}
