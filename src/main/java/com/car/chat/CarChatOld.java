/*
 * Keeps one app-wide QuickBlox chat session inside the Application object. The connect and
 * reconnect methods read the saved user id and password from the default shared preferences,
 * falling back to the session token when the password is empty. They build `me` and start a login
 * that reports back through the `SessionListener` callbacks. `onLoginSuccess` creates the private
 * chat and registers this object as its listener, so incoming chat stanzas reach `processMessage`,
 * which stores them in `NotesDbAdapter` and rebroadcasts them. The reconnect methods set `contex`
 * and `mProgressDialog`, and every session callback dismisses that dialog on the activity's UI
 * thread. `onCreate` must run first because it sets `singleton`, which later callbacks use.
 */
package com.car.chat;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.quickblox.internal.core.exception.BaseServiceException;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;

import java.io.File;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class CarChatOld extends Application implements Chat,ChatMessageListener, SessionListener  {

	private QBUser me;
	/**
	 * Cleared in `onCreate` and set true only after `onLoginSuccess` has created the chat and
	 * attached the listener.
	 */
	public boolean ready;
	/**
	 * Null until `onCreate` runs; `getInstance` returns it as is.
	 */
	private static CarChatOld singleton;
	private QBPrivateChat chat;
	private SmackAndroid smackAndroid;
	/**
	 * Activity whose UI thread is used to dismiss `mProgressDialog`; only `reConnect` and
	 * `forrceReConnect` assign it.
	 */
	private Activity contex ;
	private SharedPreferences prefs;
	/**
	 * `friendId` holds the last recipient given to `sendMessage(int, String)`, which
	 * `sendMessage(String)` reuses; it is 0 before any such call.
	 */
	private int myprivateid,friendId;
	private ProgressDialog mProgressDialog;
	/**
	 * Changed only through `setActive`; `onCreate` starts it false.
	 */
	private boolean active;

	public void connect() {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myprivateid=prefs.getInt("userid", -1);
		// -1 is the default when no id is saved, so nothing happens until a user id exists or once
		// the service is already logged in.
		if(myprivateid>-1 &&(!isLogin())){


					String password=prefs.getString(Consts.PASSWORD, "");

					// With no saved password the QBAuth session token is used instead; if fetching
					// it throws, the trace is printed and the empty password is kept.
					if (password.length()==0)
					{
						try {
							password=QBAuth.getBaseService().getToken();
						} catch (BaseServiceException e) {
							e.printStackTrace();
						}
					}
					
					me = new QBUser();
		    			me.setId(myprivateid);
		    			me.setPassword(password);
	    			// The result arrives later through `onLoginSuccess` or `onLoginError`, not as
	    			// a return value.
	    			loginInBackground();
		}
	}

	private void loginInBackground() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Passing this instance as the listener routes every session callback back to this
				// class.
				QBChatService.getInstance().loginWithUser(me, CarChatOld.this);
			}
		});
		thread.start();
	}

	public boolean isConnect() {
		// True only after `onLoginSuccess` has created `chat` and the chat reports a live
		// connection.
		if(chat!=null && chat.isConnected()){
			return true;
		}else{
			return false;
		}
	}

	public boolean isLogin() {
		if(QBChatService.getInstance().isLoggedIn()){
			return true;
		}else{
			return false;
		}
	}

	public void sendMessage(int userid,String msg) throws XMPPException{
		// The recipient is remembered even when `chat` is null, so a later one-argument send
		// targets it.
		friendId=userid;
		// Before login succeeds `chat` is null and the message is dropped without an error.
		if(chat!=null ){
			chat.sendMessage(userid, msg);
		}
	}

	@Override
	public void sendMessage(String msg) throws XMPPException {
		if(chat!=null ){
			chat.sendMessage(friendId, msg);
		}
	}

	@Override
	public void release()  {
		// Detaches this listener before dropping the reference; logout runs whether or not a chat
		// was ever created.
		if(chat!=null){
			chat.removeChatMessageListener(this);
			chat=null;

		}
		QBChatService.getInstance().logout();
	}
	@Override
	public void processMessage(Message message) {
		// Every login path assigns `prefs` first, so it is set by the time messages arrive; the id
		// is re-read in case it changed.
		myprivateid=prefs.getInt("userid", -1);
		// The stored id is matched as a substring of the recipient address.
		if(myprivateid>-1 && message.getTo().contains(Integer.toString(myprivateid)) ){
			// body parts separated by "_": text, time, sender id, sender name
			String body = message.getBody();
			if(body==null){
				return;
			}
			String[] splited = Consts.splitMessage(body);
			// Bodies with fewer than four parts are ignored.
			if(splited.length<4){
				return;
			}
			Integer senderId;
			Long sentTime;
			// For example, parts[2] = "42" and parts[1] = "100" give sender 42 and sent time 100;
			// any non-numeric value drops the message.
			try {
				senderId=Integer.valueOf(splited[2]);
				sentTime=Long.valueOf(splited[1]);
			} catch (NumberFormatException e) {
				return;
			}
			// A fresh adapter is opened for each message and closed at the end, whether or not the
			// insert worked.
			NotesDbAdapter mDbHelper = new NotesDbAdapter(singleton);
			mDbHelper.open();
			// Saves the receive time in seconds next to the sender's own time; a positive row id
			// means the insert succeeded and triggers the broadcast.
			long status=mDbHelper.createNote(1,senderId,splited[0],System.currentTimeMillis()/1000,0,sentTime);
			if(status>0){
				Intent responseIntent = new Intent("com.car.chat.GOT_PUSH");
				responseIntent.putExtra("msg", splited[0]);
				// The broadcast time is the receive time in seconds as a string, not the sent
				// time.
				responseIntent.putExtra("time",Long.toString(System.currentTimeMillis()/1000));
				responseIntent.putExtra("userid", senderId);
				responseIntent.putExtra(Consts.NAME, splited[3]);
				// Ordered broadcast with no receiver permission, so receivers run one at a time by
				// priority.
				sendOrderedBroadcast(responseIntent, null);
				// The sender is recorded with only its name; the other fields are blank.
				mDbHelper.createUser(senderId,splited[3],"","","",0);
			}

			mDbHelper.close();

		}
	}
	 @Override
	    public boolean accept(Message.Type stanzaType) {
	        switch (stanzaType) {
	            case chat:
	                return true;

	            default:
	                return false;
	        }
	    }
	 
	
	public static CarChatOld getInstance() {
	    return singleton;
	}
	@Override
	   public void onCreate()
	{
	   super.onCreate();
	   this.active=false;
	   // Smack is initialised here, before any login can start.
	   this.smackAndroid = SmackAndroid.init(this);
	   ContentResolver cr = this.getContentResolver();
	   // Sets the system Wi-Fi sleep policy to never, which needs the write-settings permission.
	   Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
	   
	   ready=false;
	   singleton = this;
	   // Images are cached on disk without a size limit, in the app's own cache directory named
	   // after `app_name`, with files named by hash code.
	   File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),
				this.getResources().getString(R.string.app_name));
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
		ImageLoader.getInstance().init(config);
	}
	@Override
	public void onLoginSuccess() {
		
			// `ready` is set only after the listener is attached, so it never reports a chat that
			// cannot yet receive messages.
			Thread thread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	        		chat = QBChatService.getInstance().createChat();
					chat.addChatMessageListener(singleton);
					ready=true;
					// `contex` is only set when a reconnect showed a dialog, so a plain `connect`
					// has nothing to dismiss.
					if(contex!=null){
			 			contex.runOnUiThread(new Runnable() {
			 				public void run() {
			 					if(mProgressDialog!=null){
			 						mProgressDialog.dismiss();
			 					}
							}
						});
			 		}
	            }
	        });
			thread.start();
		
		
	}
	@Override
	public void onLoginError() {

		if(contex!=null){
			 Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	contex.runOnUiThread(new Runnable() {
			 				public void run() {
			 					if(mProgressDialog!=null){
			 						mProgressDialog.dismiss();
			 					}
							}
						});
		            }
		        });
			 		thread.start();
		}
		
	}
	@Override
	public void onDisconnect() {
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	if(contex!=null){
    				
    	 			contex.runOnUiThread(new Runnable() {
    	 				public void run() {
    	 					if(mProgressDialog!=null){
    	 						mProgressDialog.dismiss();
    	 					}
    					}
    				});
    			}
            }
        });
		thread.start();
	}
	@Override
	public void onDisconnectOnError(Exception e) {
		if(contex!=null){
			 Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	contex.runOnUiThread(new Runnable() {
			 				public void run() {
			 					if(mProgressDialog!=null){
			 						mProgressDialog.dismiss();
			 					}
							}
						});
		            }
		        });
			 		thread.start();
		}
		// Immediately retries the login with the last `me`, on the thread that delivered this
		// callback.
		QBChatService.getInstance().loginWithUser(me, this);
	}
	
	/**
	 * Acts only when a user id is saved and the chat is not connected; a null `act` skips the
	 * dialog but still reconnects.
	 */
	public void reConnect(Activity act){
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myprivateid=prefs.getInt("userid", -1);
		if(myprivateid>-1 &&(!isConnect())){
			if(act!=null){
				contex=act;
				mProgressDialog = new ProgressDialog(act);
    			mProgressDialog.setMessage(getResources().getString(R.string.loadingnow));
    			mProgressDialog.show();
			}
			
			// Any existing session is logged out first, but `chat` itself is kept until
			// `onLoginSuccess` replaces it.
			if(chat!=null){
				QBChatService.getInstance().logout();
			}
			
			String password=prefs.getString(Consts.PASSWORD, "");

			if (password.length()==0)
			{
				try {
					password=QBAuth.getBaseService().getToken();
				} catch (BaseServiceException e) {
					e.printStackTrace();
				}
			}
			me = new QBUser();
			me.setId(myprivateid);
			me.setPassword(password);
			loginInBackground();
		
		}
	}
	
	 /**
	  * Reuses the credentials from the last connect without reading preferences again.
	  */
	 public void retryConect(){
		 QBChatService.getInstance().loginWithUser(me, this);
	 }
	 
	 /**
	  * Unlike `reConnect`, skips the connection check and the logout, and expects a non-null `act`
	  * because the dialog is built on it.
	  */
	 public void forrceReConnect(Activity act){
		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 myprivateid=prefs.getInt("userid", -1);
			if(myprivateid>-1 ){
				this.contex=act;
	   			mProgressDialog = new ProgressDialog(this.contex);
	   			mProgressDialog.setMessage(getResources().getString(R.string.loadingnow));
	   			mProgressDialog.show();
				
				String password=prefs.getString(Consts.PASSWORD, "");

				if (password.length()==0)
				{
					try {
						password=QBAuth.getBaseService().getToken();
					} catch (BaseServiceException e) {
						e.printStackTrace();
					}
				}
				me = new QBUser();
				me.setId(myprivateid);
				me.setPassword(password);
				loginInBackground();
			}	
	 }
	 
	 /**
	  * Logs in on the calling thread with no dialog and leaves `contex` unchanged.
	  */
	 public void forrceReConnect2(Activity act){
		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 myprivateid=prefs.getInt("userid", -1);
		 
			if(myprivateid>-1 ){
				Log.d("carchat app","force 2");
				if(chat!=null){
					QBChatService.getInstance().logout();
				}
				
				String password=prefs.getString(Consts.PASSWORD, "");

				if (password.length()==0)
				{
					try {
						password=QBAuth.getBaseService().getToken();
					} catch (BaseServiceException e) {
						e.printStackTrace();
					}
				}
				me = new QBUser();
				me.setId(myprivateid);
				me.setPassword(password);
				Log.d("carchat app","force 22");
				QBChatService.getInstance().loginWithUser(me, this);
			}	
	 }

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean status) {
		this.active = status;
	}
	 

}
