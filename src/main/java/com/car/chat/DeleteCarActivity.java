/*
 * Lists the user's stored cars and, depending on the TYPE extra, either deletes one or passes it
 * to AddCarActivity for editing. To delete, it joins the numbers and models of every other car
 * from the open cursor with commas and writes them to the user's QuickBlox "car" custom object,
 * whose id is stored under MYDATA in preferences. The row is removed locally only after the server
 * confirms. The cursor filled in onResume stays open until onDestroy, because the click handler
 * and DeleteTags read it.
 */
package com.car.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;

import java.util.HashMap;

public class DeleteCarActivity extends MenuActivity {

	private ListView usersList;
	private int[] to2 = new int[] { R.id.text1, R.id.text2 };
	private TextView tv1;
	private Cursor mNotesCursor;
	private ProgressDialog progressDialog;
	private NotesDbAdapter mDbHelper;
	/**
	 * type 0 means delete mode and any other value means edit mode. rowid and carnumber hold the
	 * last clicked car for the delete callback.
	 */
	private int type,rowid;
	private String carnumber;
	private SimpleCursorAdapter adapter;
	

	@Override
	public void onDestroy() {
		mNotesCursor.close();
		mDbHelper.close();
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);
		usersList = (ListView) findViewById(R.id.mycarslist);
		tv1 = (TextView) findViewById(R.id.myprofiletext);

	}



	@Override
	protected void onResume() {
		super.onResume();
		type=getIntent().getIntExtra(Consts.TYPE, 0);
		if(type==0)
			tv1.setText(R.string.choosedelete);
		else
			tv1.setText(R.string.chooseedit);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loadingnow));
		progressDialog.show();
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open(); // open database for reading
		// The previous cursor is closed before each refresh on resume.
		if (mNotesCursor != null) mNotesCursor.close();
		mNotesCursor = mDbHelper.fetchCars();
		String[] from = new String[] {
				"number", "model"
		};


		adapter = new SimpleCursorAdapter(this,
				R.layout.deleteitem, mNotesCursor, from, to2 );
		usersList.setAdapter(adapter);

		usersList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mNotesCursor.moveToPosition(position);
				
				// Columns are read by index: 0 is the row id, 1 the number and 2 the model.
				rowid=mNotesCursor.getInt(0);
				carnumber=mNotesCursor.getString(1);
				String carmodel=mNotesCursor.getString(2);
				if (type==0){
					AlertDialog.Builder dialog = new AlertDialog.Builder(DeleteCarActivity.this)
					.setTitle(R.string.askdelete);
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							DeleteTags(carnumber);
						}
					});
					dialog.show();
				}
				else{
					Intent i = new Intent(DeleteCarActivity.this, AddCarActivity.class);
					i.putExtra(Consts.CARNUMBER,carnumber);
					i.putExtra(Consts.MODEL,carmodel);
					// Start the specified activity
					startActivity(i);
					// In edit mode this list closes, so AddCarActivity takes its place.
					finish();
				}
			}
		});
		// The callback after a successful delete reopens the helper before it writes.
		mDbHelper.close(); // close database
		if (progressDialog != null) {
			progressDialog.dismiss();
		}


	}

	private void DeleteTags(String cartodelete) {
		mNotesCursor.moveToFirst();

		HashMap<String, Object> fields = new HashMap<String, Object>();				
		String allnumbers=""; String allmodels="";
		while (!mNotesCursor.isAfterLast()) {
			// The match ignores case, so every car whose number equals the target in any case is
			// left out. Example: cars A1/m1, B2/m2 and C3/m3 with target "b2" give numbers "A1,C3"
			// and models "m1,m3".
			if(!cartodelete.equalsIgnoreCase(mNotesCursor.getString(1)))
				if (allnumbers.length()>0){
					allnumbers= allnumbers+","+mNotesCursor.getString(1);
					allmodels= allmodels+","+mNotesCursor.getString(2);
				}
				else{
					allnumbers= mNotesCursor.getString(1);
					allmodels= mNotesCursor.getString(2);
				}
			mNotesCursor.moveToNext();
		}
		// Shows the progress dialog again while the update is in flight.
		progressDialog.show();
		fields.put(Consts.CARNUMBER,allnumbers);
		fields.put(Consts.MODEL, allmodels);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String recordid = prefs.getString(Consts.MYDATA, "");
		QBCustomObject qbCustomObject = new QBCustomObject();
		qbCustomObject.setClassName("car");
		qbCustomObject.setFields(fields);

		// Uses the stored object id, so the update targets that user's existing record.
		qbCustomObject.setCustomObjectId(recordid);
		QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The local row is deleted only on success, which keeps the local and remote lists
				// alike. On failure the error list is passed to confirm.
				if (result.isSuccess()) {
					mDbHelper.open();
					mDbHelper.deleteCar(carnumber,rowid);
					mDbHelper.close();
					finish();
				}
				else{
					confirm( result.getErrors().toString());
				}
			}
		});
	}



}
