package com.car.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

/**
 * Shows the text of a non-chat push passed in the "msg" extra.
 */
public class GeneralMsgActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_msg);
        TextView tv = (TextView) findViewById(R.id.generalmsgtextview);
        // A missing extra shows empty text.
        tv.setText(getIntent().getStringExtra("msg"));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.general_msg, menu);
		return true;
	}
}
