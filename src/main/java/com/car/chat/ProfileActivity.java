/*
 * Edits my display name. The field is prefilled from default preferences, and a non-empty entry is
 * sent as an update of the "car" custom object whose id is stored under "data". Only a successful
 * answer writes the new name back to preferences and closes the screen; errors go through confirm
 * and leave the form open for another try.
 */
package com.car.chat;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;

import java.util.HashMap;

/**
 * Changes my name in the user's "car" record.
 */
public class ProfileActivity extends MenuActivity {

	private ProgressDialog progressDialog;
	private EditText nameEditText;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_update);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loadingnow));
		nameEditText = (EditText) findViewById(R.id.editnameevent2);
		nameEditText.setText(settings.getString(Consts.NAME, ""));
		Button confirmButton = (Button) findViewById(R.id.insertevent2);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only an empty string is refused; a name made only of spaces passes this check.
				if (nameEditText.getText().toString().length() == 0) {
					confirm(R.string.noinput);
				} else {
					updateName(nameEditText.getText().toString());
				}
			}
		});
	}

	private void updateName(final String name) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("name", name);
		QBCustomObject qbCustomObject = new QBCustomObject();
		qbCustomObject.setClassName("car");
		qbCustomObject.setFields(fields);
		// The record id is the one SelectCarModel saves under "data" after creating the record.
		qbCustomObject.setCustomObjectId(settings.getString("data", ""));
		progressDialog.show();
		QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {

			@Override
			public void onComplete(Result result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (result.isSuccess()) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putString(Consts.NAME, name);
					// commit writes synchronously before finish, so the next screen that reads
					// Consts.NAME already sees the new name.
					edit.commit();
					finish();
				} else {
					confirm(result.getErrors().toString());
				}
			}
		});
	}
}
