/*
 * Shows the name stored in default preferences and lists the local car table. The database helper
 * and its cursor stay open in fields for the activity's lifetime so the adapter can keep reading,
 * and onDestroy closes the cursor before the database.
 */
package com.car.chat;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Shows my name and my stored cars.
 */
public class MyProfileActivity extends MenuActivity {

	private Cursor mNotesCursor;
	private NotesDbAdapter mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		TextView tv1 = (TextView) findViewById(R.id.myprofiletext);
		tv1.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(Consts.NAME, ""));
		ListView carsList = (ListView) findViewById(R.id.mycarslist);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		mNotesCursor = mDbHelper.fetchCars();
		// fetchCars' cursor must contain "number" and "model", mapped in that order to text1 and
		// text2, plus the _id column SimpleCursorAdapter requires.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.deleteitem,
				mNotesCursor, new String[] { "number", "model" },
				new int[] { R.id.text1, R.id.text2 });
		carsList.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		mNotesCursor.close();
		mDbHelper.close();
		super.onDestroy();
	}
}
