/*
 * Checks the typed plate and passes it to the results screen as an extra. The options menu adds
 * one item that opens ContactUsActivity.
 */
package com.car.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Search tab: the typed plate opens UsersListActivity; the menu opens ContactUsActivity.
 */
public class SearchActivity extends MenuActivity {

	private EditText searchEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search2);
		searchEditText = (EditText) findViewById(R.id.SearchUserEditText);
		Button searchButton = (Button) findViewById(R.id.searchUserButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Trimming first means "  AB1 " is sent as "AB1", and an entry made only of spaces
				// counts as empty.
				String carnumber = searchEditText.getText().toString().trim();
				if (carnumber.length() == 0) {
					Toast.makeText(SearchActivity.this, R.string.noinput, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(SearchActivity.this, UsersListActivity.class);
					intent.putExtra(Consts.CARNUMBER, carnumber);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// super is called first, so any items MenuActivity adds stay, and this inflation adds to
		// the same menu.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, ContactUsActivity.class));
			return true;
		}
		// Other items fall through to MenuActivity's handling.
		return super.onOptionsItemSelected(item);
	}
}
