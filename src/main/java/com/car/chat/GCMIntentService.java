/*
 * Receives cloud push messages and routes them by their text. Text containing "_" is treated as a
 * chat message and parsed and stored. For a newly stored message, onMessage starts DownloadService
 * to fetch any others, broadcasts GOT_PUSH and records the sender as a user. Other text becomes a
 * notification that opens GeneralMsgActivity. onRegistered hands the registration id to MyService,
 * and downloadMsg queries QuickBlox with this service as the callback, so its results come back
 * through onComplete to be stored and broadcast.
 */
package com.car.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import java.util.ArrayList;

public class GCMIntentService extends GCMBaseIntentService implements QBCallback {
	
	 static final String LOG_TAG = "GCMIntentService";

    public GCMIntentService() {
        // Passes the sender id that the base class registers with and accepts pushes for.
        super(Consts.GSM_SENDER);
    }

        @Override
        protected void onError(Context context, String errorId) {
            Log.e(LOG_TAG, "onError: " + errorId);
        }

        @Override
        protected void onMessage(Context context, Intent intent) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int myprivateid = prefs.getInt("userid", -1);
            // Pushes are ignored entirely until a userid is stored in preferences.
            if (myprivateid > -1){
            // The push text is the "message" extra, with runs of five newlines removed.
            String message = intent.getExtras().getString("message", "").replace("\n\n\n\n\n", "");
            // chat messages look like message_time_senderId_senderName
            if (message.contains("_")){
            String[] splited = Consts.splitMessage(message);
            // Malformed chat text returns before the database is opened, so nothing is stored or
            // shown.
            if (!isChatMessage(splited))
            	return;
            int fromId = Integer.valueOf(splited[2]);
            NotesDbAdapter mDbHelper = new NotesDbAdapter(context);
            mDbHelper.open();
            // Receive time in epoch seconds, stored with the note and passed to DownloadService as
            // its time.
            long time = System.currentTimeMillis()/1000;
            // The follow-up work runs only on a positive createNote result; the database is closed
            // below either way.
            if (mDbHelper.createNote(1, fromId, splited[0], 
            		time, 0, Long.valueOf(splited[1])) > 0){
            Intent serviceIntent = new Intent();
            // Started by action name; the time extra lets DownloadService re-authenticate once if
            // its fetch fails.
            serviceIntent.setAction("com.car.chat.DownloadService");
            serviceIntent.putExtra("userid", fromId);
            serviceIntent.putExtra("time", time);
            startService(serviceIntent);
            
            Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
        	responseIntent.putExtra("msg", splited[0]);
        	// Unlike DownloadService, this time extra is the receive time as a String.
        	responseIntent.putExtra("time", Long.toString(System.currentTimeMillis()/1000));
        	responseIntent.putExtra("userid", fromId);
        	responseIntent.putExtra(Consts.NAME, splited[3]);
        	sendOrderedBroadcast(responseIntent, null);
            // Saves the sender's id and name after the broadcast; the remaining fields are empty
            // strings and 0.
            mDbHelper.createUser(fromId, splited[3], "", "", "", 0);
            }
            mDbHelper.close();
            return;
            }
            
            
            // Any non-chat push shows its text.
            Intent notificationIntent = new Intent().setClass(context, GeneralMsgActivity.class);
            notificationIntent.putExtra("msg", message);
            NotesDbAdapter mDbHelper = new NotesDbAdapter(context);
            
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String title = context.getResources().getString(R.string.newmessagefrom);
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); //getting reference to the notification service
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // msg extra with the newest push text.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  //this intent is executed when the notification is clicked

            NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message);
            mBuilder.setContentIntent(pendingNotificationIntent);
            mBuilder.setAutoCancel(true);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);
            // Notification id 0, so each general message replaces the previous one rather than
            // stacking.
            mManager.notify(0, mBuilder.build());
            }
            return;
        }

        @Override
        protected void onRegistered(Context context, String registrationId) {
            Log.d(LOG_TAG, "onRegistered() registrationId is " + registrationId);
            // Forwards the registration id to MyService under the Consts.LOGIN extra.
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.car.chat.MyService");
            serviceIntent.putExtra(Consts.LOGIN, registrationId);
            context.startService(serviceIntent);     
        }

        @Override
        protected void onUnregistered(Context context, String s) {
               Log.e(LOG_TAG, "onUnregistered: " + s);
        }

        @Override
        protected boolean onRecoverableError(Context context, String errorId) {
            Log.e(LOG_TAG, "onRecoverableError " + errorId);
            // Returns the base class's decision on whether to retry.
            return super.onRecoverableError(context, errorId);
        }
        
        protected void downloadMsg(int opponentId, int myid){
    		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
            QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
            requestBuilder.setPagesLimit(-10);
            requestBuilder.sortDesc("created_at");
            // Selects messages addressed to myid, newest first; opponentId is not part of the
            // query.
            requestBuilder.eq("receiver_id", myid);
            // This service is the callback, so the results arrive in onComplete below.
            QBCustomObjects.getObjects("Message", requestBuilder, this);
    }

		@Override
		public void onComplete(Result result) {
			if (result.isSuccess()) {
                QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult)result;
                ArrayList<QBCustomObject> co = coresult.getCustomObjects();
                NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
                mDbHelper.open();
                // Walks backwards so that results delivered newest first are stored oldest first.
                for (int i=co.size()-1; i>-1;i--) {
                	QBCustomObject qbCustomObject = co.get(i);
		                   String msg = (String) qbCustomObject.getFields().get("message");
		                    if (msg == null)
		                    	continue;
		                    String[] splited = Consts.splitMessage(msg);
		                    if (!isChatMessage(splited))
		                    	continue;
		                    int fromId = Integer.valueOf(splited[2]);
		                    // Stores the local receive time with the sender's time from [1], and
		                    // broadcasts only on a positive result.
		                    if (mDbHelper.createNote(1, fromId, splited[0], 
		                    		System.currentTimeMillis()/1000, 0, Long.valueOf(splited[1])) > 0){
		                	Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
		                	responseIntent.putExtra("msg", splited[0]);
		                	responseIntent.putExtra("time", Long.toString(System.currentTimeMillis()/1000));
		                	responseIntent.putExtra("userid", fromId);
		                	responseIntent.putExtra(Consts.NAME, splited[3]);
		                	sendOrderedBroadcast(responseIntent, null);
		                    }
		                 }
                // A failed result is dropped here, with no retry or re-authentication.
                mDbHelper.close();
            }
			
		}

		@Override
		public void onComplete(Result result, Object context) {
			// The callback that carries a context is handled exactly like the plain one.
			onComplete(result);			
		}

		/**
		 * Same check as in DownloadService: four or more parts, [2] an int and [1] a long;
		 * {"hi","12","x","Ann"} fails on [2].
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
}
