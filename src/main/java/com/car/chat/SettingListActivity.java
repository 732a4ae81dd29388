/*
 * Shows the settings menu and runs a screen or action for each row by its position:
 * MyProfileActivity, adding a car, ProfileActivity, DeleteCarActivity in two modes, sharing, and
 * logout. Before adding a car it checks the local car count against the limit. Logout is a chain
 * of QuickBlox callbacks: the subscription list is fetched, the matching subscription is deleted,
 * and a shared callback then clears local state, signs out and returns to SplashActivity.
 */
package com.car.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.messages.QBMessages;
import com.quickblox.module.messages.model.QBSubscription;
import com.quickblox.module.messages.result.QBSubscriptionArrayResult;
import com.quickblox.module.users.QBUsers;

import java.io.File;
import java.util.List;

public class SettingListActivity extends MenuActivity {
		private String[] items = null;
		private ListView lv;
		private ProgressBar progressBar;
	    /**
	     * Opened and closed around each use rather than kept open.
	     */
	    private NotesDbAdapter mDbHelper;
	    /**
	     * Shared by every row; each click assigns it before starting the activity.
	     */
	    private Intent intent;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.settingslayout);
			items = getResources().getStringArray(R.array.settingsitems);
			TextView Instructions = (TextView)findViewById(R.id.instructionTv);
			Instructions.setText(R.string.settings);
			lv = (ListView) findViewById(R.id.list);
			simplEImageAdapter adapter = new simplEImageAdapter(this,items);
			lv.setAdapter(adapter);
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			mDbHelper = new NotesDbAdapter(this);
			
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				 @Override
				 public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {
					 // Cases follow the order of R.array.settingsitems; a position not listed does
					 // nothing.
					 switch (position) {
					 case 0:
						 intent = new Intent(SettingListActivity.this, MyProfileActivity.class);
						 startActivity(intent);
						 break;
					 case 1:
						 
						 mDbHelper.open();
				 		 // The local table holds at most MAX_CAR_PER_USER cars. At that many, adding is
				 		 // refused. The database is closed on both branches before leaving.
				 		 if (mDbHelper.getCarsCount()>=Consts.MAX_CAR_PER_USER) {
				 			 mDbHelper.close();
				 			 Toast.makeText(SettingListActivity.this, R.string.toomanycars, Toast.LENGTH_LONG).show();
				 		 }
				 		 else {
				 			 mDbHelper.close();
				 			 intent = new Intent(SettingListActivity.this, AddCarActivity.class);
				 			 startActivity(intent);
				 		 }
						   
						 break;
					 case 2:
						 intent = new Intent(SettingListActivity.this, ProfileActivity.class);
						 startActivity(intent);
						 break;
					 case 3:
						 intent = new Intent(SettingListActivity.this, DeleteCarActivity.class);
						 // Cases 3 and 4 open the same screen; the TYPE extra, 0 here and 1 there,
						 // selects its mode.
						 intent.putExtra(Consts.TYPE,0);
						 startActivity(intent);
						 break;
					 case 4:
						 intent = new Intent(SettingListActivity.this, DeleteCarActivity.class);
						 intent.putExtra(Consts.TYPE,1);
						 startActivity(intent);
						 break;
					 case 5:
						 intent = new Intent(Intent.ACTION_SEND);
						 intent.setType("text/plain");
						 intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
						 String sAux = getResources().getString(R.string.status_update);
						 intent.putExtra(Intent.EXTRA_TEXT, sAux);
						 // The chooser lets the user pick which app shares the subject and text.
						 startActivity(Intent.createChooser(intent, "choose one"));
						 break;
					 case 6:
						 AlertDialog.Builder builder = new AlertDialog.Builder(SettingListActivity.this)
							.setTitle(R.string.asklogout)
							.setMessage(R.string.disconnectmsg);
						 // Logout order: unregister GCM and release CarChat, find this device's
						 // push subscription and delete it, if any. Only then are local data and
						 // preferences wiped, the user signed out and the app sent back to the
						 // splash screen.
						 builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener()
			  			 {
			  				 public void onClick(DialogInterface dialog, int id)
			  				 {
			  					dialog.cancel();
			  					// Stays visible until the logout chain ends; every ending path
			  					// hides it.
			  					progressBar.setVisibility(View.VISIBLE);
			  					// These run at once, before any server reply, and are not undone
			  					// if a later step fails.
			  					GCMRegistrar.unregister(SettingListActivity.this);
			  					CarChat.getInstance().release();
			  					
			  					QBMessages.getSubscriptions(new QBCallbackImpl() {
			  					    @Override
			  					    public void onComplete(Result result) {
			  					        if (result.isSuccess()) {
			  					        	
			                                QBSubscriptionArrayResult subscriptionArrayResult = (QBSubscriptionArrayResult)result;
			                                List<QBSubscription> subscriptions =
			                                        subscriptionArrayResult.getSubscriptions();
			                                TelephonyManager telephonyManager =
                                                    (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			                                // Each subscription's device id is compared with this
			                                // telephony device id.
			                                String deviceId = telephonyManager.getDeviceId();
			                    
			                                // Only the subscription of this device is removed.
			                                // Local data is wiped only after a matching
			                                // subscription is deleted. When no subscription
			                                // matches this device, there is none to delete and
			                                // the wipe runs at once.
			                                QBCallbackImpl wipe = new QBCallbackImpl() {
							 								@Override
							 								public void onComplete(Result result) {
							 									// The progress bar is hidden first, whatever the
							 									// outcome.
							 									progressBar.setVisibility(View.GONE);
							 									if (result.isSuccess()) {
							 										Toast.makeText(getBaseContext(), R.string.succesfulsent, Toast.LENGTH_SHORT).show();
							 										SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingListActivity.this);
							 							    		mDbHelper.open();
							 							    		// Tables and preferences are cleared only after the
							 							    		// server-side deletion succeeded, or when there was
							 							    		// none to delete. A failed deletion
							 							    		// leaves the local login in place.
							 							    		mDbHelper.droptables();
							 							    		mDbHelper.close();
							 										SharedPreferences.Editor editor = settings.edit();
			 													    editor.clear();
			 													    editor.commit();
			 													    String path = Environment.getExternalStorageDirectory().toString();
			 													    // Deleting a file that does not exist returns false,
			 													    // and that value is ignored.
			 													    File f = new File(path+"/carchat/avatar.jpg");
			 													    f.delete();
			 													    // Sign-out starts without waiting for it; the splash
			 													    // screen opens right after, and a failed sign-out
			 													    // only shows a toast.
			 													    QBUsers.signOut(new QBCallback() {
			 															@Override
			 															public void onComplete(Result result, Object context) {
			 																// Delegates to the one-argument form, so both
			 																// callback shapes are handled the same way.
			 																onComplete(result);
			 															}
			 															@Override
			 															public void onComplete(Result result) {
			 																if (!result.isSuccess()) {
			 																	Toast.makeText(getBaseContext(), result.getErrors().get(0), Toast.LENGTH_SHORT).show();		
			 																}
			 															}
			 														});
			 													    // CLEAR_TOP removes the activities above
			 													    // SplashActivity if it is already in the task, and
			 													    // the "finish" extra is handed to it.
			 													    Intent intent = new Intent(SettingListActivity.this, SplashActivity.class);
			 													    intent.putExtra("finish", true);
			 													    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 													    startActivity(intent);
			 													    finish();
							 									}
							 									else {
							 										
							 										// Shows the first server error and returns without
							 										// touching preferences or tables.
							 										Toast.makeText(getBaseContext(), result.getErrors().get(0), Toast.LENGTH_SHORT).show();
							 									}
							 								}
			                                    		};
			                                boolean found = false;
			                                for(QBSubscription subscription : subscriptions){
			                                		// Every matching subscription is deleted, each with
			                                		// the same wipe callback.
			                                		if (subscription.getDevice().getId().equals(deviceId)) {
			                                			found = true;
			                                			QBMessages.deleteSubscription(subscription.getId(), wipe);
				                                    }
			                                    }
			                                if (!found)
			                                	wipe.onComplete(result);
			                                }
			  					        else {
			  								progressBar.setVisibility(View.GONE);
			  								Toast.makeText(getBaseContext(), result.getErrors().get(0), Toast.LENGTH_SHORT).show();
			  					        }
			  					    }
			  					});
			  				    
			  				 }});
			  			  builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			  			  {
			  				  public void onClick(DialogInterface dialog, int id)
			  				  {
			  					  dialog.cancel();
			  				  }
			  			  })
			  			  .show();
			  			  break;
					default:
						break;
					 }
				 }
			 });
		}


}
