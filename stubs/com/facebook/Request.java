// Stand-in for the Facebook Android SDK (not served by any registry here): the "me" request answers
// the account that the session signed in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Returns void, where the SDK returns the RequestAsyncTask that runs the request.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser user = null;
				if (session.isOpened()) {
					user = new GraphUser() {
						public String getId() {
							return session.getAccountId();
						}
					};
				}
				callback.onCompleted(user, new Response());
			}
		});
	}
}
