/*
 * Lists the users stored in the local database with unread badges and opens a chat on tap. The
 * list is rebuilt from the database on every resume and after each GOT_PUSH broadcast. While the
 * activity is started, it listens for that broadcast at priority 1 and adds one to the sender's
 * unread count before redrawing.
 */
package com.car.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Chats tab: the stored users with their unread counts.
 */
public class RecentActivity extends MenuActivity {

	private ListView usersList;
	private ArrayList<Map<String, String>> usersListForAdapter;

	final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ChatActivity (priority 2) aborts the broadcast for the friend it shows, so this is
			// reached only for other users.
			NotesDbAdapter mDbHelper = new NotesDbAdapter(RecentActivity.this);
			mDbHelper.open();
			// A broadcast without "userid" increments the row for user "0".
			mDbHelper.increaseUserMsgs(Integer.toString(intent.getIntExtra("userid", 0)));
			mDbHelper.close();
			showUsers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);
		TextView tv1 = (TextView) findViewById(R.id.myprofiletext);
		tv1.setText(R.string.recent);
		usersList = (ListView) findViewById(R.id.mycarslist);
		usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes usersListForAdapter, the same list the adapter was given,
				// so rows and maps stay aligned until the next showUsers replaces both.
				Map<String, String> umap = usersListForAdapter.get(position);
				Intent intent = new Intent(RecentActivity.this, ChatActivity.class);
				// The id is kept as a string in the map and converted back to the int extra the
				// chat screen reads.
				intent.putExtra("userid", Integer.parseInt(umap.get("userid")));
				intent.putExtra(Consts.NAME, umap.get(Consts.NAME));
				intent.putExtra("file", umap.get("file"));
				intent.putExtra(Consts.CARNUMBER, umap.get(Consts.CARNUMBER));
				intent.putExtra(Consts.MODEL, umap.get(Consts.MODEL));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("com.car.chat.GOT_PUSH");
		filter.setPriority(1);
		// Because it registers in onStart and unregisters in onStop, pushes that arrive while the
		// tab is hidden are not counted by this receiver.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUsers();
	}

	private void showUsers() {
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		Cursor mNotesCursor = mDbHelper.fetchUsers();
		// A new list on every call; the click listener reads this field when clicked, so it always
		// sees the latest list.
		usersListForAdapter = new ArrayList<Map<String, String>>();
		// Columns: 0 id, 1 name, 2 link, 3 number, 4 model, 5 unread count.
		while (mNotesCursor.moveToNext()) {
			Map<String, String> umap = new HashMap<String, String>();
			umap.put("userid", mNotesCursor.getString(0));
			umap.put(Consts.NAME, mNotesCursor.getString(1));
			umap.put("file", mNotesCursor.getString(2));
			umap.put(Consts.CARNUMBER, mNotesCursor.getString(3));
			umap.put(Consts.MODEL, mNotesCursor.getString(4));
			umap.put("msg", mNotesCursor.getString(5));
			usersListForAdapter.add(umap);
		}
		mNotesCursor.close();
		mDbHelper.close();
		// search is false, so LazyAdapter shows the unread count taken from column 5.
		usersList.setAdapter(new LazyAdapter(this, usersListForAdapter, false));
	}
}
