/*
 * Fetches the user's stored chat messages from QuickBlox custom objects, saves them locally and
 * broadcasts each new one. onStartCommand records a push time and, for a positive sender id, calls
 * downloadMsg. The callback of downloadMsg walks the results oldest first, stores each well-formed
 * message with NotesDbAdapter and broadcasts GOT_PUSH. If the fetch fails while a time is
 * recorded, authenticate opens a session, and the service's own onComplete methods then fetch
 * again. The time field is shared by these steps and reset to 0 once a fetch result arrives.
 */
package com.car.chat;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.auth.model.QBProvider;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import java.util.ArrayList;

public class DownloadService extends Service implements QBCallback {
	/**
	 * Push time in seconds from the starting intent; 0 means none is recorded, and only a nonzero
	 * value lets a failed fetch call authenticate.
	 */
	private long time = 0; 
	/**
	 * Default shared preferences, assigned in downloadMsg; authenticate reads this field, so
	 * downloadMsg must have run first.
	 */
	private SharedPreferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
    	// Returns null, so the service can only be started, not bound.
    	return null;
    }
    
    @Override
    public void onCreate() {
            super.onCreate();     
    }

    @Override
    public void onDestroy() {

            super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null){
        	int fromid = intent.getIntExtra("userid", 0);
        	// Keeps an earlier time if a second start arrives before a fetch result clears it;
        	// without a time extra the current epoch second is used.
        	if (this.time == 0)
        		this.time = intent.getLongExtra("time", (System.currentTimeMillis()/1000));
            // A missing userid extra gives 0, which starts no fetch.
            if (fromid > 0){
            	downloadMsg(fromid);
            }
    	}
        // Not sticky: if the process is killed, the system does not restart the service until a
        // new start intent arrives.
        return START_NOT_STICKY;
	}
    
     protected void authenticate() {
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
        // Configures the SDK credentials before a session is requested.
        QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");   
        int userid = prefs.getInt("userid", -1);
        String emailString = prefs.getString(Consts.EMAIL, "");
        String password = prefs.getString(Consts.PASSWORD, "");
		String facebookAccessToken = prefs.getString(Consts.FACEBOOK, "");
		// No session is requested when no userid is stored (-1); with one, email login is
		// preferred, and the Facebook token is tried only when the email is empty.
		if (userid > -1){
		if (emailString.length() > 0)
			QBAuth.createSessionByEmail(emailString, password, this);
		else
			if (facebookAccessToken.length() > 0)
				QBAuth.createSessionUsingSocialProvider(QBProvider.FACEBOOK, facebookAccessToken
		        			, null, this);
		}
	}
	
	protected void downloadMsg(int opponentId){
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
        // Loads prefs here so that authenticate, which can run from this method's callback, finds
        // the field set.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int myprivateid = prefs.getInt("userid", -1);
        QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        requestBuilder.setPagesLimit(-10);
        requestBuilder.sortDesc("created_at");
        // Requests Message objects addressed to the logged-in user, newest first; opponentId does
        // not narrow the query.
        requestBuilder.eq("receiver_id", myprivateid);
        	QBCustomObjects.getObjects("Message", requestBuilder, new QBCallback(){

				@Override
				public void onComplete(Result result, Object context) {
				}

				@Override
				public void onComplete(Result result) {
		            if (result.isSuccess()) {
		                QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;
		                
		                ArrayList<QBCustomObject> co = coresult.getCustomObjects();
		                NotesDbAdapter mDbHelper = new NotesDbAdapter(DownloadService.this);
		                mDbHelper.open();
		                // Results arrive newest first, so walking backwards stores and broadcasts
		                // them oldest first; three objects are handled as indexes 2, 1, 0.
		                for (int i=co.size()-1; i>-1;i--) {
		                	QBCustomObject qbCustomObject = co.get(i);
		                	String msg = (String) qbCustomObject.getFields().get("message");
		                    // message_time_senderId_senderName
		                    if (msg == null)
		                    	continue;
		                    // Parts used below: [0] text, [1] sender's time, [2] sender id, [3]
		                    // sender name.
		                    String[] splited = Consts.splitMessage(msg);
		                    if (!isChatMessage(splited))
		                    	continue;
		                    int fromId = Integer.valueOf(splited[2]);
		                    // The note stores the local receive time next to the sender's time
		                    // from [1], and only a positive createNote result leads to a
		                    // broadcast.
		                    if (mDbHelper.createNote(1, fromId, splited[0], 
		                    		System.currentTimeMillis()/1000, 0, Long.valueOf(splited[1])) > 0){
		                    	Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
		                    	responseIntent.putExtra("msg", splited[0]);
		                    	responseIntent.putExtra("time", Long.valueOf(splited[1]));
		                    	responseIntent.putExtra("userid", fromId);
		                    	responseIntent.putExtra(Consts.NAME, splited[3]);
		                    	// Ordered broadcast, so receivers get the intent one at a time by
		                    	// priority and may abort it.
		                    	DownloadService.this.sendOrderedBroadcast(responseIntent, null);
		                    }
		                 }
		                mDbHelper.close();
		                DownloadService.this.time = 0;
		                // The service stops only after a successful fetch. On failure,
		                // authenticate runs and its success callback calls downloadMsg again, once:
		                // time is 0 by then, so a second failure opens no new session.
		                DownloadService.this.stopSelf();
		            }
		            else {
		            	NotesDbAdapter mDbHelper = new NotesDbAdapter(DownloadService.this);
		            	// Re-authenticates only while a time is still recorded; the assignment
		            	// below then clears it.
		            	if (DownloadService.this.time != 0)
		            		DownloadService.this.authenticate();
		            }
		            DownloadService.this.time = 0;
				}
	        	});
}

	/**
	 * Accepts parts only if there are at least four, [2] parses as an int and [1] as a long;
	 * {"hi","abc","42","Ann"} fails on [1] and is skipped, while {"hi","1400000000","42","Ann"}
	 * passes.
	 */
	private static boolean isChatMessage(String[] parts) {
		if (parts.length < 4)
			return false;
		try {
			Integer.parseInt(parts[2]);
			Long.parseLong(parts[1]);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public void onComplete(Result result) {
		// Session callback from authenticate: on success it fetches again with 0, which the query
		// does not use; on failure nothing more happens.
		if (result.isSuccess()){
			downloadMsg(0);
		}
		
	}

	@Override
	public void onComplete(Result result, Object context) {
		// Handles the callback form that carries a context the same way.
		if (result.isSuccess()){
			downloadMsg(0);
		}	}
}
