/*
 * Asks a newly signed-in user whether they already have a car, then opens SelectCarModel with the
 * answer as TYPE 1 or 0, together with the Facebook id this screen received.
 */
package com.car.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectMainActivity extends MenuActivity {

	private ProgressDialog progressDialog;
	private String userfacebookid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_main);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loadingnow));
		Intent intent = getIntent();
		// Null when the intent carries no Facebook id; it is passed on unchanged either way.
		userfacebookid=intent.getStringExtra(Consts.FACEBOOK);
		
		Button havecar = (Button) findViewById(R.id.havecar);
		havecar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectMainActivity.this, SelectCarModel.class);
				intent.putExtra(Consts.TYPE, 1);
				intent.putExtra(Consts.FACEBOOK, userfacebookid);
				startActivity(intent);
				// Finishing removes this choice screen from the back stack, so Back from
				// SelectCarModel does not return here.
				finish();
			}
		});
		
		Button donthavecar = (Button) findViewById(R.id.donthavecar);
		donthavecar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectMainActivity.this, SelectCarModel.class);
				intent.putExtra(Consts.TYPE, 0);
				intent.putExtra(Consts.FACEBOOK, userfacebookid);
				startActivity(intent);
				finish();
			}
		});
	}
}
