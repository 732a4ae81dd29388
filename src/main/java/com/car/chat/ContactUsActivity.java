package com.car.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactUsActivity extends Activity{

	private EditText msg,name,phone,mail;
	/**
	 * Never assigned here, so it stays 0 and adds one digit to the URL.
	 */
	private int title;
	public static String url1="http://contact-host.example/";
	private String urlCommand2="contactus.php?type=";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactuslayout);


		msg = (EditText)findViewById(R.id.editTextinput);
		name = (EditText)findViewById(R.id.editText2);
		phone = (EditText)findViewById(R.id.editText3);
		mail = (EditText)findViewById(R.id.editTextMail);
		Button confirmButton= (Button) findViewById(R.id.insertbutton);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// In the message and name, spaces become underscores and then anything other than
				// letters, digits and underscores is dropped. The phone keeps only letters and
				// digits, and the mail is sent URL-encoded. Example: "Hi there!" becomes "Hi_there".
				// The fixed parts "&msg=", "&name=", "&phone=" and "&mail=" add 5+6+7+6 = 24
				// characters.
				String url=url1+urlCommand2+Integer.toString(title)+"&msg="
						+msg.getText().toString().replace(" ", "_").replaceAll("[^\\p{Alpha}\\p{Digit}_]+","")	
						+"&name="
						+name.getText().toString().replace(" ", "_").replaceAll("[^\\p{Alpha}\\p{Digit}_]+","")
						+"&phone="
						+phone.getText().toString().replaceAll("[^\\p{Alpha}\\p{Digit}]+","")
						+"&mail="
						+URLEncoder.encode(mail.getText().toString());
				// all fields empty: only the fixed parameter names and the type digit remain
				if (url.length()==url1.length()+urlCommand2.length()+25)
					Toast.makeText(ContactUsActivity.this, R.string.noinput,
							Toast.LENGTH_SHORT).show();
				else{
					SendMail sendmail = new SendMail();
					sendmail.execute(url);
				}
			}
		});

	}


	/**
	 * Sends the built URL on a background thread and reports the reply.
	 */
	private class SendMail extends AsyncTask<String, String, JSONArray> {
		private final ProgressDialog mProgressDialog = new ProgressDialog(ContactUsActivity.this);

		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getResources().getString(R.string.sendingnow));
			mProgressDialog.show();
		}


		protected JSONArray doInBackground(String... url) {
			JSONArray result = null;
			result = Downloader.download(url[0]);
			return result;
		}


		protected void onPostExecute(JSONArray result) {
			mProgressDialog.dismiss();
			if (result == null) {// no internet connect
				Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.netproblem), Toast.LENGTH_SHORT).show();
			}
			else{
				JSONArray json=result;
				try {
					// A first element starting with "no result" counts as a failure. Anything else
					// counts as sent.
					if(json.getString(0).startsWith("no result")){

						Toast.makeText(ContactUsActivity.this, "not found", Toast.LENGTH_SHORT).show();
						
					}
					else{//all fine
						Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.succesfulsent), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.netproblem)+e.toString(), Toast.LENGTH_SHORT).show();
				}	
				}
			// The activity closes after any outcome, including a network failure.
			finish();
		}
	}

}
