/*
 * Entry screen that routes by login state. When the user is logged out, it reveals login and
 * register buttons that open Login and Register. On every resume while logged in, it leaves for
 * SteplyMain or simply closes. Because the check runs in onResume, returning here after a
 * successful login moves on automatically. Metrics pushing starts in onCreate and stops in
 * onDestroy.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class SplashScreen extends Activity implements View.OnClickListener {

	private static final String TAG = "SplashScreen";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "taskId " + getTaskId());

		setContentView(R.layout.steply_splash);

		// Metrics
		((SteplyApplication) getApplicationContext()).getMetrics().startPushing();

		// The buttons get listeners and become visible only when logged out; when logged in,
		// onResume navigates away.
		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			// not logged in, show picture & login/register button
			Button loginButton = (Button) findViewById(R.id.goto_login);
			Button registerButton = (Button) findViewById(R.id.goto_register);
			loginButton.setOnClickListener(this);
			registerButton.setOnClickListener(this);
			loginButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);

		} // else logged in, direct

	}

    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    	if (NetworkUtil.isLoggedIn(getApplicationContext())) {

    		Bundle b = getIntent().getExtras();
    		if (b != null) {
    			// Upload sets this when it sends the user here to log in. The splash then just
    			// finishes, so control returns to Upload instead of opening SteplyMain.
    			if (b.getBoolean("closeAfterLogin", false)) {
    				finish();
    			} else {
    				// turn on the main
    				Intent intent = new Intent(SplashScreen.this.getBaseContext(), SteplyMain.class);
    				startActivity(intent);
    				finish();
    			}
    		} else {
    			// turn on the main
    			Intent intent = new Intent(SplashScreen.this.getBaseContext(), SteplyMain.class);
    			startActivity(intent);
    			finish();
    		}

    	} 
    	// Metrics
    	((SteplyApplication) getApplicationContext()).getMetrics().markPageOpened("SplashScreen");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Calling onDestroy");
		((SteplyApplication) getApplicationContext()).getMetrics().stopPushing();
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.goto_login:
			intent = new Intent(getBaseContext(), Login.class);
			startActivity(intent);
			break;
		case R.id.goto_register:
			intent = new Intent(getBaseContext(), Register.class);
			startActivity(intent);
			break;
		}
	}

}
