/*
 * Looks up "car" custom objects matching the car number passed in the Consts.CARNUMBER extra and
 * lists their owners. onComplete turns each record into a QBUser and a parallel map row for
 * LazyAdapter, keeping both lists at matching indexes so a tapped row maps to its user. Tapping
 * opens a dialog that passes the user's id, name, "url" value, car number and model to
 * SelectPredefinedActivity or ChatActivity. An empty result or a 404 shows a no-results toast and
 * closes the screen.
 */
package com.car.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UsersListActivity extends MenuActivity implements QBCallback{
	
	private ListView usersList;
	/**
	 * Index-aligned with usersListForAdapter; position i in the list view refers to both.
	 */
	private ArrayList<QBUser> users;
	private Intent intent;
	/**
	 * Set on each tap and read later by the dialog buttons, so the dialog acts on the last tapped
	 * row.
	 */
	private QBUser friendUser;
	private ProgressDialog progressDialog;
	private String carnumber;
	private ArrayList<Map<String, String>> usersListForAdapter;
	/**
	 * Reused while building rows, then reassigned on tap to the tapped row so the buttons can read
	 * its model.
	 */
	private Map<String, String> umap;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.users_list);
	    
	    
	    usersList = (ListView) findViewById(R.id.usersList);
	    
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage("Loading fiends list");
	    progressDialog.show();
	    
	    carnumber = getIntent().getStringExtra(Consts.CARNUMBER);
	    
	    QBCustomObjectRequestBuilder requestBuilder = new QBCustomObjectRequestBuilder();
        // Returns at most five matching records.
        requestBuilder.setPagesLimit(5);
        // Filters the car-number field by the single number from the intent.
        requestBuilder.in(Consts.CARNUMBER, carnumber);
        QBCustomObjects.getObjects("car", requestBuilder, this);
        
	  }

	@Override
	public void onComplete(Result result, Object context) {
		// Forwards to the one-argument variant, so both callback forms are handled the same way.
		onComplete(result);
	}

	@Override
	public void onComplete(Result result) {
		
		// Hidden before the result is checked, so failures dismiss it too.
		if(progressDialog != null){
    		progressDialog.dismiss();
    	}
		 
		if (result.isSuccess()){
			QBCustomObjectLimitedResult coresult = (QBCustomObjectLimitedResult) result;
	    	ArrayList<QBCustomObject> co = coresult.getCustomObjects();
	    	
	    	ArrayList<String> usersIds = new ArrayList<String>();
	          
	    	usersListForAdapter = new ArrayList<Map<String, String>>();
	        users = new ArrayList<QBUser>();
	        
	         for (QBCustomObject res : co){
	        	 
	        	    // Reset for each record, because every record has its own numbers list.
	        	    int i=0;
	        	    String name = (String)res.getFields().get("name");
	        	    String url = (String)res.getFields().get("url");
	        	    ArrayList<String> numbers = (ArrayList<String>)res.getFields().get(Consts.CARNUMBER);
					ArrayList<String> models = (ArrayList<String>)res.getFields().get(Consts.MODEL);
					
					// find the model belonging to the searched car number
					while(i<numbers.size() && !carnumber.equalsIgnoreCase(numbers.get(i))){
						i++;
					}
					
					// i is the index of the matched number in the parallel models list. For
					// example, numbers [A1, B2] searched with "b2" stop at i=1 and give models[1].
					String carmodel = models.get(i);
					
	        	    int id = res.getUserId();
	        	    
	        	    usersIds.add(Integer.toString(res.getUserId()));
	        	    
	        	    QBUser newuser = new QBUser(res.getUserId());
	        	    newuser.setFullName(name);
	        	    newuser.setWebsite(url);
	        	    umap = new HashMap<String, String>();
		        	umap.put(Consts.NAME, name);
		        	umap.put("file", url);
		        	umap.put("userid", Integer.toString(res.getUserId()));
		        	umap.put("msg", "0");
		        	// The row stores the searched number as typed, not the record's own spelling
		        	// of it.
		        	umap.put(Consts.CARNUMBER, carnumber);
		        	umap.put(Consts.MODEL, carmodel);
		        	users.add(newuser);
		        	usersListForAdapter.add(umap);
	        	 
	           }
	         
	         LazyAdapter adapter = new LazyAdapter(UsersListActivity.this, usersListForAdapter, true);
	         usersList.setAdapter(adapter);

	        
	         // The click index i is valid for both users and usersListForAdapter because they were
	         // filled in the same loop.
	         usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int i, long l) {
						// Kept in fields because the dialog's listeners run after this method
						// returns.
						friendUser = users.get(i);
						umap = usersListForAdapter.get(i);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(UsersListActivity.this).setTitle(R.string.whattodo);
						// Both buttons send the same extras; only the target activity differs.
						builder.setPositiveButton(R.string.openpredef, new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                           dialog.cancel();
		                           intent = new Intent(UsersListActivity.this, SelectPredefinedActivity.class);
									intent.putExtra("userid",  friendUser.getId());
									intent.putExtra(Consts.NAME, friendUser.getFullName());
									intent.putExtra("file",  friendUser.getWebsite());
									intent.putExtra(Consts.CARNUMBER, carnumber);
									intent.putExtra(Consts.MODEL, umap.get(Consts.MODEL));
									startActivity(intent);
		                       }})
		                   .setNegativeButton(R.string.openchat, new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                           dialog.cancel();
		                           intent = new Intent(UsersListActivity.this, ChatActivity.class);
									intent.putExtra("userid",  friendUser.getId());
									intent.putExtra(Consts.NAME, friendUser.getFullName());
									intent.putExtra("file",  friendUser.getWebsite());
									intent.putExtra(Consts.CARNUMBER, carnumber);
									intent.putExtra(Consts.MODEL, umap.get(Consts.MODEL));
									startActivity(intent);
		                       }})
		                   .show();	
						
							
					}
	            });
	         
	         // No records is treated like a 404: toast and close.
	         if(usersListForAdapter.size() == 0){
	        	 Toast.makeText(this, R.string.noresults, Toast.LENGTH_SHORT).show(); 
		    	 finish();
	         }
	         
		}else{
			int status = result.getStatusCode();
	        // Any other failure passes the error list to confirm and leaves the screen open.
	        if(status == 404){
		    	 Toast.makeText(this, R.string.noresults, Toast.LENGTH_SHORT).show(); 
		    	 finish();
		    }else{
		    	confirm("Error"+result.getErrors());
		    }

		}
	}
}
