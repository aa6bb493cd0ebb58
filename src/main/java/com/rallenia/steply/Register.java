/*
 * Registration form. The register button shows a progress dialog and starts RegisterThread, which
 * reads the username, email and password fields, calls NetworkUtil.register off the main thread,
 * and then checks NetworkUtil.isLoggedIn to judge the outcome. On failure the returned string is
 * packed into a Message and sent to registerFailHandler, which shows it as a toast on the thread
 * that created the handler. The terms button opens the terms URL resource in whatever app handles
 * ACTION_VIEW.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Register extends Activity implements View.OnClickListener {
	private static final String TAG = "RegisterActivity";
	private static final int PROGRESS_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steply_register);

		Button b = (Button) findViewById(R.id.register_button);
		b.setOnClickListener(this);

		b = (Button) findViewById(R.id.terms_button);
		b.setOnClickListener(this);

		// The close control from the shared layout is hidden but still keeps its space.
		findViewById(R.id.steply_close).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Metrics
		((SteplyApplication) getApplicationContext()).getMetrics().markPageOpened("Register");
	}

	private void doRegister() {
		showDialog(PROGRESS_DIALOG);

		Thread thread = new RegisterThread();
		thread.start();
	}

	// show terms
	private void showTerms() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.steply_terms_url)));
		startActivity(i);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			doRegister();
			break;
		case R.id.terms_button:
			showTerms();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading...");
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can show a
	 * toast. The text comes from the "message" key of the Message's data bundle, and the
	 * application context is used because the thread has already finished the activity.
	 */
	final Handler registerFailHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), msg.getData().getString("message"), Toast.LENGTH_LONG).show();
		}
	};

	private class RegisterThread extends Thread {

		@Override
		public void run() {
			Log.d(TAG, "Do reg");
			String username = ((EditText) findViewById(R.id.username_field)).getText().toString();
			String email = ((EditText) findViewById(R.id.email_field)).getText().toString();
			String password = ((EditText) findViewById(R.id.password_field)).getText().toString();

			// The returned string is only logged and, on failure, used as the toast text.
			String result = NetworkUtil.register(username, email, password, getApplicationContext());
			Log.d(TAG, "result " + result);
		
			finish();
			// Success is decided by the login state NetworkUtil keeps, not by the returned string.
			if (NetworkUtil.isLoggedIn(getApplicationContext())) {
				dismissDialog(PROGRESS_DIALOG);
				finish();
			} else {
				Log.d(TAG, "fail");
				dismissDialog(PROGRESS_DIALOG);

				Bundle b = new Bundle();
				b.putString("message", result);
				Message m = new Message();
				m.setData(b);

				registerFailHandler.sendMessage(m);
				finish();
			}
		}
	}
}
