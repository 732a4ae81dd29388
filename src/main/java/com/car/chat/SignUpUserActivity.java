/*
 * Collects an email and password, builds a QBUser and either registers and signs in or only signs
 * in, depending on the Consts.TYPE intent extra. The QuickBlox callback onComplete saves the user
 * id and credentials to the default SharedPreferences. After registering it opens
 * SelectMainActivity. After signing in it first fetches the user's "car" custom object, rebuilds
 * the local car table through NotesDbAdapter, and opens NavActivity, or SelectMainActivity if no
 * record exists. Failures are passed to confirm and shown in a toast chosen by status code.
 */
package com.car.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.ArrayList;
import java.util.Date;

public class SignUpUserActivity extends MenuActivity implements QBCallback {
    
    /**
     * Not cancelable, so the user cannot dismiss it while a request is pending; only the
     * onComplete paths hide it.
     */
    ProgressDialog progressDialog;
    private SharedPreferences settings;
    private QBUser qbUser;
    /**
     * Read once in onCreate; it picks the QuickBlox call in onClick and the follow-up path in
     * onComplete.
     */
    private boolean register;
    EditText login,password;
    private Date today;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        
        // A missing extra defaults to true, so the screen registers unless the caller passes
        // false.
        register = getIntent().getBooleanExtra(Consts.TYPE, true);
        
        initialize();
        
        TextView tvTakanon = (TextView) findViewById(R.id.takanontv2);
  		tvTakanon.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				Intent inte = new Intent(SignUpUserActivity.this, TakanonActivity.class);
  				startActivity(inte);
  			}
  		});
    }

    
    /**
     * Must run after setContentView, because it looks up views from the sign_up layout.
     */
    private void initialize(){
        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(
                R.string.loadingnow));
        
    }
    
    
    /**
     * Only the sign_up_btn id starts a request; any other view id falls through without effect.
     */
    public void onClick(View v) {
        
        today = new Date(System.currentTimeMillis());
        switch (v.getId()) {
        
        case R.id.sign_up_btn:
            progressDialog.show();
            qbUser = new QBUser();
            qbUser.setEmail(login.getText().toString());
            qbUser.setPassword(password.getText().toString());
            
            StringifyArrayList<String> tags = new StringifyArrayList<String>();
            
            // The SIM country ISO code feeds the tag list, and the network operator string feeds
            // the phone field.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            
            String countryCode = telephonyManager.getSimCountryIso();
            String countryCode3 = telephonyManager.getNetworkOperator();
            tags.add(countryCode+countryCode);
            
            qbUser.setTags(tags);
            qbUser.setPhone(countryCode3+countryCode3);

            // signUpSignInTask creates the account and signs in with it; signInByEmail only
            // authenticates an existing account.
            if(register){
                QBUsers.signUpSignInTask(qbUser, this);
            }else{
                QBUsers.signInByEmail(qbUser, this);
            }
            
            break;
        default:
            break;
        }
    }
    
    

    /**
     * Forwards to the one-argument variant, so both callback forms are handled the same way.
     */
    @Override
    public void onComplete(Result result, Object query) {
    	onComplete(result);
    }


	@Override
	public void onComplete(Result result) {
		
		if(result.isSuccess()){
			
			// Both the sign-up and sign-in calls report a user, so the cast expects a QBUserResult
			// on success.
			QBUserResult qbUserResult = (QBUserResult) result;
			
			if(register){
			
				if(progressDialog != null){
                    progressDialog.dismiss();
                }
			
				// SplashActivity later reads "userid", EMAIL and PASSWORD to sign in again
				// automatically; commit writes synchronously before the next screen starts.
				Editor edit = settings.edit();
                edit.putInt("userid", qbUserResult.getUser().getId());
                edit.putString(Consts.EMAIL, login.getText().toString().trim());
                edit.putString(Consts.PASSWORD, password.getText().toString());
                edit.commit();
                
                Intent intent = new Intent(this, SelectMainActivity.class);
        		startActivity(intent);
        		// Finishing removes the sign-up screen, so Back does not return to it.
        		finish();
				
			}else{
				Editor edit = settings.edit();
				int userid = qbUserResult.getUser().getId();
                edit.putInt("userid", userid);
                // Sign-in also stores the account's login name, which the register branch does not
                // save.
                edit.putString(Consts.LOGIN, qbUserResult.getUser().getLogin());
                edit.putString(Consts.EMAIL, login.getText().toString().trim());
                edit.putString(Consts.PASSWORD, password.getText().toString());
                edit.commit();
                
                
                // Asks for at most one "car" record whose user_id equals the signed-in id.
                QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
            	requestBuilder.setPagesLimit(1);
            	requestBuilder.eq("user_id", userid);
            	QBCustomObjects.getObjects("car", requestBuilder, new  QBCallback() {
 					
 					@Override
 					public void onComplete(Result result) {
 						
 						// The dialog is hidden before the result is checked, so it also goes away
 						// on failure.
 						if(progressDialog != null){
 	                        progressDialog.dismiss();
 	                    }
 						
 		
 						if (result.isSuccess()){
 							QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
 	 						ArrayList<QBCustomObject> co = coresult.getCustomObjects();

 	 						NotesDbAdapter mDbHelper = new NotesDbAdapter(SignUpUserActivity.this);
 	 						mDbHelper.open();
 	 						// Clearing the table first makes it mirror the fetched record instead
 	 						// of adding to earlier rows.
 	 						mDbHelper.deleteAllCar();
 	 						Editor edit = settings.edit();
 	 						// Each record writes the same NAME, "file" and "data" keys, so the
 	 						// last record wins; with the limit of one there is a single record.
 	 						for (QBCustomObject res : co){
 	 							String name = (String)res.getFields().get("name");
 	 					    	edit.putString(Consts.NAME, name);
 	 					    	String url = (String)res.getFields().get("url");
 	 							edit.putString("file", url);
 	 							String datapath = res.getCustomObjectId();
 	 							edit.putString("data", datapath);
 	 							edit.commit();
 	 							ArrayList<String> numbers = (ArrayList<String>)res.getFields().get(Consts.CARNUMBER);
 	 							ArrayList<String> models = (ArrayList<String>)res.getFields().get(Consts.MODEL);
 	 							// numbers and models are parallel lists paired by index. For
 	 							// example, numbers [A1, B2] and models [X, Y] create the rows (A1,
 	 							// X) and (B2, Y).
 	 							for(int i=0;i<numbers.size();i++){
 	 								mDbHelper.createCar(numbers.get(i), models.get(i));
 	 							}
 	 							}
 	 						mDbHelper.close();
 	 						Intent intent = new Intent(SignUpUserActivity.this, NavActivity.class);
 	 						// An empty result sends the user to SelectMainActivity instead of
 	 						// NavActivity.
 	 						if(co.size()==0){
 	 							intent = new Intent(SignUpUserActivity.this, SelectMainActivity.class);
 	 						}
 	 						Log.e(toString(), "load nav");
 	 						startActivity(intent);
 	 						finish();
 	 						}else{
 		 						// Shows the first error followed by the status code and stays on
 		 						// this screen.
 		 						Toast.makeText(getBaseContext(), result.getErrors().get(0)+result.getStatusCode(), Toast.LENGTH_SHORT).show();
 		 					}
 					}

					@Override
					public void onComplete(Result result, Object query) {
						
					}
 				});
			}
			
		}else{
			
			if(progressDialog != null){
                progressDialog.dismiss();
            }
			
        	// The full error list goes to confirm before the status-specific toast.
        	confirm(result.getErrors().toString());
        	
        	// 422 shows the alreadyexist text and 401 the wrongpassword text; any other code, for
        	// example 500, shows the error list followed by "500".
        	if(result.getStatusCode() == 422){
        		 Toast.makeText(getBaseContext(), R.string.alreadyexist, Toast.LENGTH_SHORT).show();
        	}else if(result.getStatusCode() == 401){
        		Toast.makeText(getBaseContext(), R.string.wrongpassword, Toast.LENGTH_SHORT).show();
        	}else{
        		Toast.makeText(getBaseContext(), result.getErrors().toString()+result.getStatusCode(), Toast.LENGTH_SHORT).show();
        	}
         
		}
	}
}
