/*
 * On any broadcast it receives, configures QuickBlox and tries to open a session for the stored
 * user. It reads the user id, the "first" flag, the email, the password and a Facebook token from
 * default preferences. It acts only when a user id is stored and "first" is false, which
 * NavActivity writes on launch. Email login takes priority over the token. The token path runs
 * only if a given package is installed. subscribeToPushNotifications subscribes the device for
 * push messages, using the registration id, the telephony device id and Consts.ENV.
 */
package com.car.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.auth.model.QBProvider;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.users.model.QBUser;

public class OnBootBroadcastReceiver extends BroadcastReceiver {
	    private SharedPreferences settings;
		private SharedPreferences.Editor edit;
		
		

		@Override
	    public void onReceive(Context context, Intent intent) {
			connect(context);
	    }
		
		private void connect(final Context context) {
			// QuickBlox application id, auth key and auth secret
		     QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY","YOUR_AUTH_SECRET");
		     
		        settings = PreferenceManager.getDefaultSharedPreferences(context);
		        // -1 means no user is stored, and "first" defaults to true until NavActivity
		        // clears it.
		        int userid=settings.getInt("userid", -1);
		        boolean first=settings.getBoolean("first", true);
		        final String emailString = settings.getString(Consts.EMAIL, "");
			    final String password = settings.getString(Consts.PASSWORD, "");
			    final String facebookAccessToken = settings.getString(Consts.FACEBOOK, "");
		        if (userid>-1&&!first){//only for a registered user past the first launch
		        	
			         QBUser qbUser = new QBUser();
					
			      
					qbUser.setEmail(emailString);
					qbUser.setPassword(password);
					// A non-empty email selects email login; otherwise a non-empty token selects
					// the token path; if both are empty, no session is attempted.
					if (emailString.length()>0){
			        QBAuth.createSessionByEmail(emailString,password, new QBCallback() {
			            @Override
			            public void onComplete(Result result) {
			            
}

						@Override
						public void onComplete(Result result, Object context) {
						}
                                        });
					}
					else if (facebookAccessToken.length()>0){
						PackageManager pm = context.getPackageManager();
					      // getApplicationInfo throws NameNotFoundException when the package is
					      // absent, and the method then returns without creating a session.
					      try{
					         pm.getApplicationInfo("com.facebook.katana", 0 );
					      }catch (PackageManager.NameNotFoundException e){
					         return;
					  }
						QBAuth.createSessionUsingSocialProvider(QBProvider.FACEBOOK, facebookAccessToken,
                                null, new QBCallback() {
                            @Override
                            public void onComplete(Result result, Object context) {
                            }

                            @Override
                            public void onComplete(Result result) {
                               
                            }
                        });
					}
											   
		        }
		}
		/**
		 * Subscribes this device to push notifications with the given registration id; the
		 * completion callback takes no action on the result.
		 */
		public void subscribeToPushNotifications(String registrationID,Context context) {
	        settings = PreferenceManager.getDefaultSharedPreferences(context);
	        edit = settings.edit();
	        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	        QBMessages.subscribeToPushNotificationsTask(registrationID,
	                deviceId, Consts.ENV,  new QBCallbackImpl() {

	                    @Override
	                    public void onComplete(Result result) {
	                    }
	                });
	    }

}
