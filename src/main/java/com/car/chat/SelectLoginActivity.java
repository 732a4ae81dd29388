/*
 * Offers the sign-in choices: email sign-in or registration (both handled by SignUpUserActivity),
 * Facebook login, and a password reset by email. Each start clears the default preferences and
 * closes any open Facebook session, so the screen begins signed out. The Facebook path is a chain
 * of callbacks: the session opens, the Graph "me" request gives the Facebook id, and
 * getFacebookUser signs in to QuickBlox with the access token. For an older account it then copies
 * the stored car object into the local database. The chain ends by starting NavActivity or
 * SelectMainActivity and finishing this screen; a failure hides the progress dialog and shows a
 * toast.
 */
package com.car.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.model.QBProvider;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.util.ArrayList;
import java.util.Date;

public class SelectLoginActivity extends MenuActivity{

	/**
	 * Shown when the Facebook login starts and dismissed at every end of the callback chain,
	 * whether it succeeds or fails.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled in order by the login chain: facebookid from the Graph user, then facebookAccessToken
	 * from the open session in getFacebookUser.
	 */
	private String facebookAccessToken,facebookid;
	/**
	 * The moment the Facebook button was pressed; it is compared with the QuickBlox account
	 * creation time to tell a new account from an existing one.
	 */
	private Date today;
	private SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectsignin);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loadingnow));
		
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Every preference is removed, so a previous user's id, token and car data do not carry
		// into this login.
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		
		
		// An earlier open session is closed and its token cleared, so the Facebook login starts
		// without the old token.
		Session session = Session.getActiveSession();
	      if (session!=null) {
	    	  if (session.isOpened()) {
	    		  session.closeAndClearTokenInformation();
	    	 }
	      }
		
		
		TextView tvTakanon = (TextView) findViewById(R.id.forgotpassword);
		tvTakanon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForEmail();
			}


		});
		
		Button bymail = (Button) findViewById(R.id.byemail);
		bymail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectLoginActivity.this, SignUpUserActivity.class);
				// Both buttons open SignUpUserActivity, and only this flag differs: false here and
				// true for the register button.
				intent.putExtra(Consts.TYPE, false);
				startActivity(intent);
				finish();
			}
		});
		
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectLoginActivity.this, SignUpUserActivity.class);
				intent.putExtra(Consts.TYPE, true);
				startActivity(intent);
				finish();
			}
		});
		
		Button byfacebook = (Button) findViewById(R.id.byfacebook);
		byfacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				// Taken before the login starts, so any account created by the sign-in below has a
				// later creation time.
				today = new Date(System.currentTimeMillis());
				progressDialog.show();
				// Passing true lets the SDK show its login UI; the result comes back through
				// onActivityResult below.
				Session.openActiveSession(SelectLoginActivity.this, true, new Session.StatusCallback() {
			      	  
			        @Override
			        public void call(Session session, SessionState state, Exception exception) {
			            // The callback can fire for states other than opened. Only an opened
			            // session goes on to fetch the Facebook user; a cancelled or failed
			            // login comes with an exception, which hides the dialog and is shown.
			            if (session.isOpened()) { 
			               Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

			                  @Override
			                  public void onCompleted(GraphUser user, Response response) {
			                	  // A null user means the Graph request failed, so the chain stops
			                	  // here with a network message.
			                	  if (user != null) {
			                      facebookid=user.getId();
			                      getFacebookUser();
			                	  }
			                	  else {
			                		  progressDialog.dismiss();
			                		  Toast.makeText(getBaseContext(), R.string.netproblem, Toast.LENGTH_SHORT).show();
			                	  }
			                  }
			               });
			        } else if (exception != null) {
			        	progressDialog.dismiss();
			        	Toast.makeText(getBaseContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
			        }}});
			}});
	}
	
	/**
	 * Continues only while the active session is open; the session token is sent to QuickBlox as
	 * the Facebook credential.
	 */
	private void getFacebookUser() {
		Session session = Session.getActiveSession();
		if(session.isOpened()) {
			facebookAccessToken = session.getAccessToken();
		QBUsers.signInUsingSocialProvider(QBProvider.FACEBOOK, facebookAccessToken, null, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {
                    QBUserResult userResult = (QBUserResult) result;
                    QBUser qbuser = userResult.getUser();
                    SharedPreferences.Editor editor = settings.edit();
					// The QuickBlox user id and the Facebook token are saved before the branch, so
					// both paths leave them in preferences.
					editor.putInt("userid", qbuser.getId());
					editor.putString(Consts.FACEBOOK, facebookAccessToken);
					editor.commit();
					qbuser.getCreatedAt();
					// A user created after the login started is new and has no car data yet
					if (today.before(qbuser.getCreatedAt())) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						
						Intent intent =  new Intent(SelectLoginActivity.this, SelectMainActivity.class);
						intent.putExtra(Consts.FACEBOOK, facebookid);
						startActivity(intent);
						finish();
					}
					else {
						// Requests at most one page of "car" objects whose user_id equals this
						// user; only the first object is used below.
						QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
						requestBuilder.setPagesLimit(1);
						requestBuilder.eq("user_id",qbuser.getId());
						QBCustomObjects.getObjects("car", requestBuilder, new QBCallback() {
							@Override
							public void onComplete(Result result, Object context) {}
							@Override
							public void onComplete(Result qbResult) {
								if (qbResult.isSuccess()) {
									ArrayList<QBCustomObject> co;
									QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)qbResult;
									co = coresult.getCustomObjects();
									NotesDbAdapter mDbHelper = new NotesDbAdapter(SelectLoginActivity.this);
									mDbHelper.open();
									// Local cars are deleted first, so the table ends up holding
									// only what the server object lists.
									mDbHelper.deleteAllCar();
									Intent intent;
									SharedPreferences.Editor editor = settings.edit();
									// A stored car object means setup was done before: its name,
									// file url and object id go to preferences, and the user goes
									// straight to NavActivity. Without one, the user goes to
									// SelectMainActivity, the same as a new account.
									if (co.size()>0 ) {
										QBCustomObject res = co.get(0);
										String name=(String) res.getFields().get("name");
										editor.putString(Consts.NAME, name);
										String url=(String) res.getFields().get("url");
										editor.putString("file", url);
										String datapath=res.getCustomObjectId();
										editor.putString("data", datapath);
										editor.commit();
										// Car numbers and models are parallel lists paired by
										// index. numbers sets the count, so models must be at
										// least as long; two numbers and two models give two
										// createCar rows.
										ArrayList<String> numbers=(ArrayList<String>) res.getFields().get(Consts.CARNUMBER);
										ArrayList<String> models=(ArrayList<String>) res.getFields().get(Consts.MODEL);
										for (int i=0;i<numbers.size();i++) {
											mDbHelper.createCar(numbers.get(i),models.get(i));
										}
										intent = new Intent(SelectLoginActivity.this, NavActivity.class);
									}
									else {
										intent = new Intent(SelectLoginActivity.this, SelectMainActivity.class);
										intent.putExtra(Consts.FACEBOOK, facebookid);
									}
									mDbHelper.close();
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									startActivity(intent);
									finish();
								}
								else {
									progressDialog.dismiss();
									// The first error text and the status code are joined with no
									// separator.
									Toast.makeText(getBaseContext(), qbResult.getErrors().get(0)+""+qbResult.getStatusCode(), Toast.LENGTH_SHORT).show();
								}
							}
						});			
					}
                }
                else {
                	if (progressDialog != null) {
						progressDialog.dismiss();
					}
                	Toast.makeText(getBaseContext(), result.getErrors().get(0)+""+result.getStatusCode(), Toast.LENGTH_SHORT).show();
                }
            }
        });
		}
		
	}
	
	
	
/**
 * Requests a reset for the trimmed email typed in the dialog. The dialog closes before the
 * request, and the outcome is shown only as a toast.
 */
private void askForEmail() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.remindpassword);
		alert.setMessage(R.string.remindarexplain);
		
		final EditText input = new EditText(this);
		alert.setView(input);
		
		alert.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String mail = input.getText().toString().trim();
				dialog.cancel();
				QBUsers.resetPassword(mail, new QBCallbackImpl() {
					@Override
					public void onComplete(Result result) {
						if (result.isSuccess()) {
							 Toast.makeText(getBaseContext(), R.string.succesfulsent, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getBaseContext(), result.getErrors().get(0), Toast.LENGTH_SHORT).show();		
						}
					}
				});
		 }
		});

		alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes the Facebook login result to the active session, which then fires the StatusCallback
    // set in onCreate.
    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
}

}
