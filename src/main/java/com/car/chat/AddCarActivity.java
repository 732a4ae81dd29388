/*
 * Shows a form for adding a new car or editing an existing one; which mode applies depends on
 * whether a car number arrives in the launching intent. The model comes back from
 * SelectModelActivity through an activity result with request code 1. The confirm button goes
 * ahead only after a model has been picked there and the number field is non-empty. Saving
 * rebuilds the whole car list from the local database and writes it to the server-side "car"
 * custom object. Only after the server reports success is the change copied into the local
 * database and the screen closed.
 */
package com.car.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import java.util.HashMap;

public class AddCarActivity extends MenuActivity {
	static final int END_DIALOG_ID = 999;
    private ProgressDialog		progressDialog;
	/**
	 * Number of the car being edited, taken from the intent; null or empty means a new car is
	 * being added, and a non-empty value is the key for finding and updating the local row.
	 */
	private String carnumber;
	/**
	 * Model shown on the button and saved; it starts from the intent and is replaced by the value
	 * the model picker returns.
	 */
	private String carmodel;
    private EditText carnumberEditText;
    private Button selectModel;
    /**
     * Set true only in onActivityResult when a non-empty model comes back, and the confirm handler
     * refuses to save until then.
     */
    private boolean modelchoose;
    private SharedPreferences settings;
    private int userid;
    /**
     * Number typed in the field at save time, kept for the asynchronous callback to write into the
     * local row.
     */
    private String newcarnumber;
    private int position;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcarlayout);
        modelchoose=false;
        settings =PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to -1 when no user id has been stored.
        userid=settings.getInt("userid", -1);
        
        carnumber=getIntent().getStringExtra(Consts.CARNUMBER);
        carmodel=getIntent().getStringExtra(Consts.MODEL);
        
        carnumberEditText=(EditText) findViewById(R.id.edittextcarnumber9);
        progressDialog= new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loadingnow));
        TextView tvTitle = (TextView)findViewById(R.id.textViewTop9);
        tvTitle.setVisibility(View.INVISIBLE);
    	selectModel=(Button) findViewById(R.id.buttonmodel9);
    	selectModel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent1= new Intent(AddCarActivity.this,SelectModelActivity.class);
		          
				// Request code 1 is the one onActivityResult matches.
				startActivityForResult(intent1, 1);
				
			}
		});
        if((carmodel!=null)&&(carmodel.length()>0)){
        	selectModel.setText(carmodel);	
        }
        // A non-empty number switches the title to update mode and pre-fills the field.
        if((carnumber!=null)&&(carnumber.length()>0)){
        	tvTitle.setText(R.string.updateThisCar);
        	carnumberEditText.setText(carnumber);
        }else {
			tvTitle.setText(R.string.addcar);
		}
        Button confirmButton=(Button) findViewById(R.id.insertevent9);
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The missing-model check comes before the empty-number check, so when both are
				// missing the user is asked for the model.
				if((carnumberEditText.getText().toString().length()>0)&&(modelchoose)){
					
					updateTags();					
					
				}else if(!modelchoose){
					confirm(R.string.pleaseselectmodel);
				}
				else
				{
					confirm(R.string.noinput);
				}
				
			}
		});
          
    }
    private void updateCar(){
		QBUser user= new QBUser();
		user.setId(userid);
		StringifyArrayList<String> tags= new StringifyArrayList<String>();
		NotesDbAdapter mDbHelper= new NotesDbAdapter(AddCarActivity.this);
		mDbHelper.open();
		
		Cursor mNotesCursor = mDbHelper.fetchCars();
		
		int i=0;
		position=-1;
		while (mNotesCursor.moveToNext()) {
			tags.add("a"+mNotesCursor.getString(1));		
			tags.add(mNotesCursor.getString(2));
			if((carnumber!=null)&&(carnumber.equalsIgnoreCase(mNotesCursor.getString(1)))){
				position=i;
			}
			i++;
		}
		mNotesCursor.close();
		mDbHelper.close();
		
		if((carnumber!=null)&&(carnumber.length()>0)&&position>-1){
			
			tags.set(position, "a"+carnumberEditText.getText().toString());
			tags.set(position+1, carmodel);
		}
		else{

			tags.add("a"+carnumberEditText.getText().toString());
			tags.add(carmodel);
			
		}
			newcarnumber=carnumberEditText.getText().toString();
			user.setTags(tags);
			progressDialog.show();
		    QBUsers.updateUser(user, new QBCallbackImpl() {
			
			public void onComplete(Result result) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				if(result.isSuccess()){					
					
					NotesDbAdapter mDbHelper= new NotesDbAdapter(AddCarActivity.this);
					mDbHelper.open();
					if((carnumber!=null)&&(carnumber.length()>0)){						
						mDbHelper.updateCar(newcarnumber, carmodel, carnumber);
					}
					else{						
						mDbHelper.createCar(newcarnumber, carmodel);
					}					
					mDbHelper.close();
					
					finish();
				}else{										
					
					confirm(result.getErrors().toString());					
										
				}
			}
		});		
    }
    // Stores all car numbers and models as comma-separated lists in the user's "car" custom object
    private void updateTags(){
    	
    	HashMap <String, Object > fields= new HashMap <String, Object > ();
    	
    	NotesDbAdapter mDbHelper= new NotesDbAdapter(AddCarActivity.this);
		mDbHelper.open();
		
		Cursor mNotesCursor = mDbHelper.fetchCars();
		String allnumbers="";
		String allmodels="";
		while (mNotesCursor.moveToNext()) {
			// The row whose number matches the edited car (ignoring case) takes the typed number
			// and current model in its place. For example, rows A1/X and B2/Y, with "b2" edited to
			// C3 and model Z, give "A1,C3" and "X,Z".
			if((carnumber!=null)&&(carnumber.equalsIgnoreCase(mNotesCursor.getString(1)))){
				// A comma goes before every item except the first, so neither list starts with a
				// separator.
				if(allnumbers.length()>0){
					allnumbers+=","+carnumberEditText.getText().toString();
					allmodels+=","+carmodel;
				}
				else {
					allnumbers=carnumberEditText.getText().toString();
					allmodels=carmodel;
				}				
			}
			else{
				if(allnumbers.length()>0){
					allnumbers+=","+mNotesCursor.getString(1);
					allmodels+=","+mNotesCursor.getString(2);
				}
				else {
					allnumbers=mNotesCursor.getString(1);
					allmodels=mNotesCursor.getString(2);
				}				
			}			
		}
		mNotesCursor.close();
		mDbHelper.close();
		// When no car number came in the intent, the new car is added at the end of both lists.
		if(carnumber==null){
			if(allnumbers.length()>0){
				allnumbers+=","+carnumberEditText.getText().toString();
				allmodels+=","+carmodel;
			}
			else {
				allnumbers=carnumberEditText.getText().toString();
				allmodels=carmodel;
			}
			
		}
		
		// Captured here because the callback runs later and needs the number as it was when
		// saving.
		newcarnumber=carnumberEditText.getText().toString();
		progressDialog.show();
    	fields.put(Consts.CARNUMBER, allnumbers);
    	fields.put(Consts.MODEL, allmodels);
    	// The id of the record to overwrite is read from preferences under the key "data".
    	String recordid=settings.getString("data", "");    	
    	QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.setClassName("car");
        qbCustomObject.setFields(fields);
        qbCustomObject.setCustomObjectId(recordid);
        // The result arrives asynchronously in onComplete.
        QBCustomObjects.updateObject(qbCustomObject, new QBCallbackImpl() {

			public void onComplete(Result result) {
				// The dialog is dismissed before either outcome is handled, so it never stays on
				// screen after a reply.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				if(result.isSuccess()){					
					
					NotesDbAdapter mDbHelper= new NotesDbAdapter(AddCarActivity.this);
					mDbHelper.open();
					// If an original number was given, the local row keyed by it is updated to the
					// new number and model; otherwise a new row is inserted.
					if((carnumber!=null)&&(carnumber.length()>0)){						
						mDbHelper.updateCar(newcarnumber, carmodel, carnumber);
					}
					else{						
						mDbHelper.createCar(newcarnumber, carmodel);
					}					
					mDbHelper.close();
					
					// The activity closes only on success; on failure the error list is shown and
					// the form stays open for another try.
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
            // Only results from the model picker are handled; a cancelled result or an empty model
            // leaves carmodel and modelchoose unchanged.
            if(requestCode == 1){
                    if(resultCode == RESULT_OK){

                            Bundle extras = intent.getExtras();
                            String tmpcarmodel = extras.getString(Consts.MODEL);
                            if(tmpcarmodel.length()>0){
                            	modelchoose=true;
                            	carmodel=tmpcarmodel;
                            	selectModel.setText(carmodel);
                            }
                            

                    }
            }
    }
}
