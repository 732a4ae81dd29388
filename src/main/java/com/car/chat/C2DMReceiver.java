/*
 * Handles push-messaging callbacks for the sender id Consts.GSM_SENDER, which the constructor
 * hands to the base receiver; a registration error is logged and also shown to the user as a long
 * toast.
 */
package com.car.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	static final String LOG_TAG = "C2DMRECEIVER old";
	public C2DMReceiver(){
		
        super(Consts.GSM_SENDER);
       
    }
	@Override
    public void onError(Context context, String errorId) {
        Log.e(LOG_TAG, "onError: " + errorId);
        Toast.makeText(context, "Messaging registration error: " + errorId, Toast.LENGTH_LONG).show();
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
		
	}
	

    
}
