/*
 * Handles connectivity-change broadcasts. When the network carried in the intent reports connected
 * and the CarChat singleton is flagged active, it forces a reconnect. The flag is set by
 * NavActivity in onCreate and cleared in onDestroy, so reconnects happen only while that screen is
 * alive.
 */
package com.car.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Inetify", "checking connecteion ");
		Boolean NoConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		String Reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
		Boolean isFailover = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_IS_FAILOVER, false);
		NetworkInfo currentNetworkInfo = (NetworkInfo) intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		NetworkInfo otherNetworkInfo = (NetworkInfo) intent
				.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
		// Of the extras read above, only the current network's connected state and the active flag
		// drive the decision.
		if (currentNetworkInfo.isConnected() && CarChat.getInstance().isActive()) {
			CarChat.getInstance().forrceReConnect2(null);
			Log.d("Inetify", "Wifi is connected: ");
		} 
		
	}

}
