/*
 * Lists the predefined messages from resources. Tapping one opens ChatActivity for the same friend
 * and passes on every extra this screen received, plus the tapped index.
 */
package com.car.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SelectPredefinedActivity extends MenuActivity {


	private ListView lv1;
	
	public boolean notfirst=false;
	public int[] meet;
	public int friendid;
	private String login,name,carnumber,carmodel,file;
	public int[] newmeet;
	public int[] orig;
	private ArrayAdapter<String> adapter;
	private String[] menuItems;
	private String password;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.searchlay);
		TextView Instructions = (TextView)findViewById(R.id.instructionTv);

		Intent intent = getIntent();
		// The friend's user id, or 0 when the intent has no such extra.
		friendid=intent.getIntExtra("userid", 0);
		login=intent.getStringExtra(Consts.LOGIN);
		name=intent.getStringExtra(Consts.NAME);
		carnumber=intent.getStringExtra(Consts.CARNUMBER);
		carmodel=intent.getStringExtra(Consts.MODEL);
		file=intent.getStringExtra("file");
		lv1 = (ListView)findViewById(R.id.list);
		// Row positions follow this array's order, and the tapped position is sent to ChatActivity
		// as "pre".
		menuItems = getResources().getStringArray(R.array.predefined);
		adapter = new ArrayAdapter<String>(this,R.layout.singleline,menuItems);
		lv1.setAdapter(adapter);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(SelectPredefinedActivity.this, ChatActivity.class);
				intent.putExtra("userid", friendid);
				intent.putExtra(Consts.LOGIN, login);
				intent.putExtra(Consts.NAME, name);
				intent.putExtra("pre", position);
				intent.putExtra("file", file);
				intent.putExtra(Consts.CARNUMBER, carnumber);
				intent.putExtra(Consts.MODEL, carmodel);
				startActivity(intent);
				// Finishing here means that Back from the chat goes past this list.
				SelectPredefinedActivity.this.finish();

			}
		});


	}
}
