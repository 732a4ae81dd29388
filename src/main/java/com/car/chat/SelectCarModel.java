/*
 * Sign-up form that creates the user's "car" custom object. The int TYPE extra picks the mode: 0
 * asks only for a name, and 1 also asks for a car number and a model picked in
 * SelectModelActivity. On a successful create, the record id, the name and an empty "file" are
 * saved to preferences, a TYPE 1 car is also stored locally, and NavActivity replaces this screen.
 * On failure the error is shown and the form stays.
 */
package com.car.chat;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.quickblox.module.custom.result.QBCustomObjectResult;

import java.util.HashMap;

/**
 * Creates the user's "car" record: a name and, for TYPE 1, the first car.
 */
public class SelectCarModel extends MenuActivity {

	private ProgressDialog progressDialog;
	private EditText nameEditText;
	private EditText carnumberEditText;
	private Button selectModel;
	private String carmodel;
	/**
	 * Set only when the picker returns a non-empty model; in TYPE 1 it blocks confirmation until
	 * then.
	 */
	private boolean modelchoose;
	private int type;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectcarmodellayout);
		modelchoose=false;
		carmodel="";
		settings=PreferenceManager.getDefaultSharedPreferences(this);
		// Any TYPE other than 0 or 1 keeps every field visible but validates and saves like TYPE
		// 0.
		type=getIntent().getIntExtra(Consts.TYPE, 0);
		progressDialog= new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loadingnow));

		nameEditText=(EditText) findViewById(R.id.editnameevent);
		carnumberEditText=(EditText) findViewById(R.id.edittextcarnumber);
		selectModel=(Button) findViewById(R.id.buttonmodel);
		selectModel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent1= new Intent(SelectCarModel.this,SelectModelActivity.class);
				startActivityForResult(intent1, 1);
			}
		});
		if(type==0){
			carnumberEditText.setVisibility(View.GONE);
			selectModel.setVisibility(View.GONE);
		}

		Button confirmButton=(Button) findViewById(R.id.insertevent);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if((nameEditText.getText().toString().length()==0)
						||((type==1)&&(carnumberEditText.getText().toString().length()==0))){
					confirm(R.string.noinput);
				}else if((type==1)&&(!modelchoose)){
					confirm(R.string.pleaseselectmodel);
				}else{
					createRecord();
				}
			}
		});
	}

	private void createRecord(){
		final String name=nameEditText.getText().toString();
		// Outside TYPE 1, number and model are sent as empty strings, so the record always has all
		// four fields.
		final String carnumber=(type==1)?carnumberEditText.getText().toString():"";
		HashMap <String, Object > fields= new HashMap <String, Object > ();
		fields.put("name", name);
		fields.put("url", "");
		fields.put(Consts.CARNUMBER, carnumber);
		fields.put(Consts.MODEL, (type==1)?carmodel:"");
		QBCustomObject qbCustomObject = new QBCustomObject();
		qbCustomObject.setClassName("car");
		qbCustomObject.setFields(fields);
		progressDialog.show();
		QBCustomObjects.createObject(qbCustomObject, new QBCallbackImpl() {

			@Override
			public void onComplete(Result result) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				if(result.isSuccess()){
					QBCustomObjectResult coresult = (QBCustomObjectResult) result;
					SharedPreferences.Editor edit = settings.edit();
					edit.putString(Consts.NAME, name);
					edit.putString("file", "");
					// The created object's id is kept under "data"; ProfileActivity later updates
					// the record by this id.
					edit.putString("data", coresult.getCustomObject().getCustomObjectId());
					edit.commit();
					if(type==1){
						NotesDbAdapter mDbHelper= new NotesDbAdapter(SelectCarModel.this);
						mDbHelper.open();
						mDbHelper.createCar(carnumber, carmodel);
						mDbHelper.close();
					}
					Intent intent = new Intent(SelectCarModel.this, NavActivity.class);
					// A boolean TYPE extra here, unlike the int TYPE this screen itself received.
					intent.putExtra(Consts.TYPE, true);
					startActivity(intent);
					finish();
				}else{
					confirm(result.getErrors().toString());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				// Only a RESULT_OK answer with a non-empty model changes the choice; a cancel
				// keeps the previous model and button text.
				String tmpcarmodel = intent.getExtras().getString(Consts.MODEL);
				if(tmpcarmodel.length()>0){
					modelchoose=true;
					carmodel=tmpcarmodel;
					selectModel.setText(carmodel);
				}
			}
		}
	}
}
