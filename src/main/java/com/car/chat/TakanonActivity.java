/*
 * Shows the activity_takanon layout inside a MenuActivity; SignUpUserActivity opens it when
 * takanontv2 is tapped.
 */
package com.car.chat;

import android.os.Bundle;
import android.widget.TextView;

public class TakanonActivity extends MenuActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takanon);
		
		TextView tv1 = (TextView) findViewById(R.id.textViewTakanon1);
		TextView tv2 = (TextView) findViewById(R.id.textViewTakanon2);
	}

	
	
}
