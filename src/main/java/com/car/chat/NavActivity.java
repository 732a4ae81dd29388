/*
 * Runs the app's main tabbed screen and keeps the device awake while it lives. onCreate takes a
 * partial wake lock and a full Wi-Fi lock, and starts a service by action string. It then marks
 * the CarChat singleton active, forces a reconnect and builds three tabs: search, recent chats and
 * settings. It also writes the "first" preference as false, and it may offer a share dialog that
 * leads to share(). onDestroy reverses this: it releases CarChat, cancels a ChatService alarm,
 * releases both locks and clears the active flag, so the two lifecycle methods must stay paired.
 */
package com.car.chat;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TabHost;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.result.QBSubscribeToPushNotificationsResult;

public class NavActivity extends TabActivity {
	private SharedPreferences settings;
	private SharedPreferences.Editor edit;
	private boolean firsttime;
	/**
	 * Both locks are created and acquired in onCreate and released in onDestroy, so onDestroy
	 * relies on onCreate having set them.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tablayout);
	    
	    wakeLock = null;
	    wifiLock = null;
	    
	    
	    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may be off; the single
		// acquire here is balanced by the single release in onDestroy.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		Log.i("ServiceAlarmBroadcastReceiver", "WakeLock acquired!");
		
		// Acquire a wifi lock to this process, if it is not already acquired.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		if ( ! wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		
		// The service is chosen by an action string rather than by class, so the action must match
		// a service the app declares.
		Intent i1= new Intent();
		i1.setAction("com.car.chat.MyService");
		startService(i1);
		
	    // The active flag is set before reconnecting; NetworkStateReceiver reads it to decide
	    // whether a connectivity change should trigger a reconnect.
	    CarChat.getInstance().setActive(true);
	    CarChat.getInstance().forrceReConnect(this);
	    // firsttime is set to true just before the check, so within onCreate whether the dialog
	    // shows depends only on askShare.
	    firsttime=true;
	    /* TabHost will have Tabs */
	    Resources res = getResources();
		TabHost tabHost = getTabHost();
		String ssettings= getResources().getString(R.string.settings);
		String srecent= getResources().getString(R.string.chats);
		String ssearch= getResources().getString(R.string.search);
		    // Tab for search
		    Intent intent = new Intent().setClass(this, SearchActivity.class);
		    // Each tab uses its localized label as both tag and indicator text, and hosts an
		    // activity through the intent given to setContent.
		    TabHost.TabSpec spec = tabHost.newTabSpec(ssearch).setIndicator(ssearch,
		                      res.getDrawable(R.drawable.ic_action_action_search))
		                  .setContent(intent);
		    tabHost.addTab(spec);
		 // Tab for recent chats
		    intent = new Intent().setClass(this, RecentActivity.class);
		    spec = tabHost.newTabSpec(srecent).setIndicator(srecent,
		                      res.getDrawable(R.drawable.ic_action_social_chat))
		                  .setContent(intent);
		    tabHost.addTab(spec);
		    
		 // Tab for settings
		    intent = new Intent().setClass(this, SettingListActivity.class);
		    spec = tabHost.newTabSpec(ssettings).setIndicator(ssettings,
		                      res.getDrawable(R.drawable.ic_action_action_settings))
		                  .setContent(intent);
		    tabHost.addTab(spec);
		    
		    // Index 0 is the search tab because it was added first; reordering the addTab calls
		    // changes which tab opens.
		    tabHost.setCurrentTab(0);
		    settings =PreferenceManager.getDefaultSharedPreferences(this);
			edit=settings.edit();
			// Clearing "first" here is what lets OnBootBroadcastReceiver start a session later,
			// since it acts only when this flag is false and a userid is stored.
			edit.putBoolean("first", false);
			edit.commit();
			// A missing extra defaults to false, so the share dialog appears only when the
			// launching intent explicitly asks for it.
			Boolean askShare =getIntent().getBooleanExtra(Consts.TYPE, false);
			if (askShare&&firsttime){
				firsttime=false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.askshare)
				.setMessage(R.string.sharemsg);
				builder.setPositiveButton(R.string.share,new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, final int id) {
		            	// The dialog is dismissed before the share chooser opens, so it does not
		            	// stay behind the chooser.
		            	dialog.cancel();
		            	share();
		            
		             
		            }
		        });
		        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, final int id) {
		           
			            dialog.cancel();
		               
		            
		        }
		        }).show();
				
			}
	}
	private void share() {
		// Sends plain text with the app name as subject and the status-update string as body;
		// createChooser makes the user pick a target app each time.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		String sAux = getResources().getString(R.string.status_update);
		i.putExtra(Intent.EXTRA_TEXT, sAux);
		startActivity(Intent.createChooser(i, "choose one"));
	}
	/**
	 * Subscribes this device to push notifications using the given registration id, the
	 * TelephonyManager device id and Consts.ENV. On success it prints the subscriptions; a failed
	 * result is not reported.
	 */
	public void createPushToken(String registrationID) {
        Log.d("createPushToken", "createPushToken");
        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = manager.getDeviceId();
        QBMessages.subscribeToPushNotificationsTask(registrationID,
                deviceId, Consts.ENV, new QBCallbackImpl() {
                    @Override
                    public void onComplete(Result result) {
                        if (result.isSuccess()) {

                            QBSubscribeToPushNotificationsResult subscribeToPushNotificationsResult =
                                    (QBSubscribeToPushNotificationsResult) result;
                            System.out.println(">>> subscription created"
                                    + subscribeToPushNotificationsResult
                                    .getSubscriptions().toString());

                        }
                    }
                });
    }
	@Override
	public void onDestroy(){
		// CarChat is released before the alarm is cancelled and before the locks are dropped.
		CarChat.getInstance().release();
		Intent ii = new Intent(this, ChatService.class);
		// The PendingIntent targets ChatService with request code 3; AlarmManager.cancel removes
		// an alarm only when its PendingIntent matches this one.
		PendingIntent pintent = PendingIntent.getService(this, 3, ii, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		aManager.cancel(pintent);
	
		// Each lock was acquired once in onCreate, and these releases balance those acquires.
		wakeLock.release();
		wifiLock.release();
		
		// Clearing the flag makes NetworkStateReceiver ignore later connectivity changes.
		CarChat.getInstance().setActive(false);
		// Blocks the calling thread for one second before super.onDestroy() runs.
		SystemClock.sleep(1000);
		super.onDestroy();
	}
}
