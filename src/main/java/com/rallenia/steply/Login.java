/*
 * Handles sign-in: the button shows a progress dialog and starts LoginThread, which reads the
 * fields, calls NetworkUtil.login off the UI thread and posts the result to loginResultHandler.
 * That handler runs on the UI thread, closes the dialog, and then either finishes the activity
 * (null message) or toasts the message.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sign-in screen beside Register: on success the login is kept and this closes (the splash
 * screen then goes on); a refusal shows the server's message.
 */
public class Login extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private static final int PROGRESS_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steply_login);
		findViewById(R.id.login_button).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((SteplyApplication) getApplicationContext()).getMetrics().markPageOpened("Login");
	}

	public void onClick(View v) {
		if (v.getId() == R.id.login_button) {
			// The dialog is built once through onCreateDialog and reused by later showDialog
			// calls.
			showDialog(PROGRESS_DIALOG);
			new LoginThread().start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != PROGRESS_DIALOG)
			return null;
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		return dialog;
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch dialogs and views.
	 */
	final Handler loginResultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismissDialog(PROGRESS_DIALOG);
			String message = msg.getData().getString("message");
			if (message == null) {
				finish();
			} else {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	};

	private class LoginThread extends Thread {

		@Override
		public void run() {
			String username = ((EditText) findViewById(R.id.username_field)).getText().toString();
			String password = ((EditText) findViewById(R.id.password_field)).getText().toString();
			String result = NetworkUtil.login(username, password, getApplicationContext());
			Log.d(TAG, "result " + result);
			Bundle b = new Bundle();
			// A null result, meaning success, is stored as a null string and read back as null by
			// the handler.
			b.putString("message", result);
			Message m = new Message();
			m.setData(b);
			loginResultHandler.sendMessage(m);
		}
	}
}
