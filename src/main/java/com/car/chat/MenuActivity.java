/*
 * Base activity offering simple alert dialogs. Each confirm variant shows a title, optionally a
 * second line, and one button labelled R.string.confirm. confirmfinish also closes the activity
 * when that button is pressed.
 */
package com.car.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MenuActivity extends Activity {

	  /**
	   * Menu item ids numbered consecutively from Menu.FIRST.
	   */
	  private static final int TOUR_ID = Menu.FIRST;
	  private static final int START_ID = Menu.FIRST + 1;
	  private static final int ABOUT_ID = Menu.FIRST + 2;	
	  private static final int HELP_ID = Menu.FIRST + 3;
	private Intent inte;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the options menu show, though nothing is added here.
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Takes a string resource id and resolves it to the title text.
	 */
	public void confirm(int msg) {
		// A null button listener means pressing the button only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(msg))
				.setNegativeButton(R.string.confirm, null)
				.show();
	}

	public void confirm(String msg) {
		new AlertDialog.Builder(this).setTitle(msg)
				.setNegativeButton(R.string.confirm, null)
				.show();
	}
	
	public void confirm2lines(String msg, String msg2) {
		new AlertDialog.Builder(this).setTitle(msg).setMessage(msg2)
				.setNegativeButton(R.string.confirm, null)
				.show();
	}

	
	public void confirmfinish(int msg) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(msg))
				.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Closes the activity once the dialog is cancelled.
						MenuActivity.this.finish();
					}
				}).show();
	}
}
