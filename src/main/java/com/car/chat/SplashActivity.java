/*
 * Startup screen that sets the QuickBlox credentials and then opens a session. If preferences show
 * an earlier sign-in, the session uses the stored email and password, or a stored Facebook token
 * when that app is installed; otherwise it uses a session without a user. On success it schedules
 * ChatService every two hours and opens NavActivity for a known user or SelectLoginActivity
 * otherwise. On failure a dialog lets the user retry connect or leave. A true "finish" extra skips
 * all of this and goes straight to SelectLoginActivity.
 */
package com.car.chat;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.auth.model.QBProvider;
import com.quickblox.module.users.model.QBUser;

import java.util.Calendar;

public class SplashActivity extends MenuActivity implements QBCallback {
	
	/**
	 * Cleared in onDestroy, so a callback that arrives late shows no dialog on a destroyed screen.
	 */
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Set in connect and read in onComplete to choose between NavActivity and SelectLoginActivity.
	 */
	private boolean alreadyexist;
	private ProgressBar progressBar;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	    context = this;
	    // With the flag set, nothing connects and progressBar stays unset.
	    boolean finish = getIntent().getBooleanExtra("finish", false);
	    if(finish){
	    	startActivity(new Intent(this, SelectLoginActivity.class));
	    	finish();
	    }else{
	    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
	    	CarChat.getInstance().setActive(false);
	    	connect();
	    }
	  }
	  
	  /**
	   * Also called again by the retry button, which re-reads the preferences each time.
	   */
	  private void connect(){
		  progressBar.setVisibility(View.VISIBLE);
		  
		    QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
		    
		    prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    // -1 means no user id was ever stored; "first" must also be false for automatic
		    // sign-in.
		    int userid = prefs.getInt("userid", -1);
		    boolean first = prefs.getBoolean("first", true);
		    String emailString = prefs.getString(Consts.EMAIL, "");
	        String password = prefs.getString(Consts.PASSWORD, "");
	        String facebookAccessToken = prefs.getString(Consts.FACEBOOK, "");
	        
	        if(userid > -1 && !first){
	        	alreadyexist = true;
	        	
	        	QBUser qbUser = new QBUser();
	        	qbUser.setEmail(emailString);
	        	qbUser.setPassword(password);
	        	
	        	// A stored email takes priority over a Facebook token.
	        	if(emailString.length() > 0){
		    		QBAuth.createSessionByEmail(emailString, password, this);
		    	}else if(facebookAccessToken.length() > 0){
		        	
		        	 
		        	try {
		        		// getApplicationInfo throws NameNotFoundException when the package is not
		        		// installed.
		        		this.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			        	QBAuth.createSessionUsingSocialProvider(QBProvider.FACEBOOK, facebookAccessToken, null, this);
					} catch (PackageManager.NameNotFoundException e) {
						// Without the app, it falls back to a plain session and sends the user to
						// SelectLoginActivity.
						alreadyexist = false;
						QBAuth.createSession(this);
					}
		        }
		        		        
	        }else{
	        	alreadyexist = false;
	        	QBAuth.createSession(this);
	        }
	  }
	  
	  
	  @Override
	    public void onDestroy(){
	        context = null;
	        super.onDestroy();
	    }

	@Override
	public void onComplete(Result result, Object context) {
	}

	@Override
	public void onComplete(Result result) {
		progressBar.setVisibility(View.GONE);
		
		if(result.isSuccess()){
			
			// The alarm starts from the current wall-clock time; the first trigger is one interval
			// later, so this alarm does not start the service right away.
			Calendar cal = Calendar.getInstance();
	        Intent i = new Intent(this, ChatService.class);
	        // FLAG_CANCEL_CURRENT with request code 3 replaces any earlier PendingIntent for
	        // ChatService, so repeated launches do not stack alarms.
	        PendingIntent pintent = PendingIntent.getService(this, 3, i, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	         
	        // reconnect every two hours
	        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 7200000L, 7200000L, pintent); 
	        
			Intent intent;
			
			if(alreadyexist){
				intent = new Intent(this, NavActivity.class);
			}else{
				intent = new Intent(this, SelectLoginActivity.class);
			}
			startActivity(intent);
        	finish();
        	
		}else{
			
			// The dialog is skipped when onDestroy has already cleared context.
			if (this.context != null) {
	            
	                new AlertDialog.Builder(this.context)
	                    .setTitle(R.string.checkinternet)
	                    .setMessage(result.getStatusCode()+result.getErrors().toString())
	                    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                            // Starts the whole connect sequence again, including the
	                            // credential setup and the preference read.
	                            connect();
	                        }})
	                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                            finish();
	                        }})
	                    .show();
	            
			}
			
		}
		
	}
}
