/*
 * Shows the car types from resources as a filterable single-choice list, returns the tapped one to
 * the caller, and closes.
 */
package com.car.chat;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SelectModelActivity extends ListActivity{
	
	private ListView lv;
	private String[] items = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		items = getResources().getStringArray(R.array.cartypes);
		setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice, items));

		lv = getListView();
		// Typing while the list has focus filters its rows by their text.
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Bundle bundle = new Bundle();
				// Position counts rows of the list as shown, which typing may have filtered.
				bundle.putString(Consts.MODEL, (String) parent.getItemAtPosition(position));
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// The caller reads the model under Consts.MODEL; leaving with Back instead gives
				// RESULT_CANCELED with no data.
				setResult(RESULT_OK, mIntent);
				finish();
			} 
		});
	}
}
