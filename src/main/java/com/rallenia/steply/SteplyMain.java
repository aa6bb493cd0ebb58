/*
 * Top-level tab screen with a Featured tab and a Profile tab, each an activity started through an
 * Intent. Whenever the user is not logged in, it opens SplashScreen and finishes, both when
 * created and on every resume, so it never stays open while logged out. Child tabs reach it
 * through getParent: ProfileTab forwards showLoading and hideLoading here, and these toggle the
 * shared top_loading view. Metrics pushing starts in onCreate and stops in onDestroy.
 */
package com.rallenia.steply;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 
 * Main activity; Featured and Profile are built from the tab
 * 
 */
public class SteplyMain extends TabActivity implements View.OnClickListener {

	private static final String TAG = "SteplyMain";
	private static final int PROFILE_TAB_ID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.steply_native_main);

		// Metrics
		((SteplyApplication) getApplicationContext()).getMetrics().startPushing();

		// When logged out, the tabs are never built and this activity finishes right after
		// starting SplashScreen.
		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			Intent intent = new Intent(SteplyMain.this.getBaseContext(), SplashScreen.class);
			startActivity(intent);
			finish();
		} else {

			// The close button and the tabs are wired only for a logged-in user.
			findViewById(R.id.steply_close).setOnClickListener(this);
			TabHost tabHost = getTabHost(); // The activity TabHost
			TabHost.TabSpec spec; // Reusable TabSpec for each tab
			Intent intent; // Reusable Intent for each tab

			// Create an Intent to launch an Activity for the tab (to be reused)
			intent = new Intent().setClass(getBaseContext(), FeaturedTab.class);

			View tabItem = createTabView(tabHost.getContext(), getString(R.string.steply_tab_featured), R.drawable.tab_featured);
			spec = tabHost.newTabSpec("featured").setIndicator(tabItem).setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(getBaseContext(), ProfileTab.class);
			tabItem = createTabView(tabHost.getContext(), getString(R.string.steply_tab_profile), R.drawable.tab_profile);
			spec = tabHost.newTabSpec("profile").setIndicator(tabItem).setContent(intent);
			tabHost.addTab(spec);

			// Featured, added first, is shown at start.
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!NetworkUtil.isLoggedIn(getApplicationContext())) {
			Intent intent = new Intent(SteplyMain.this.getBaseContext(), SplashScreen.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Calling onDestroy");
		((SteplyApplication) getApplicationContext()).getMetrics().stopPushing();
	}

	private static View createTabView(final Context context, final String text, int resourceImg) {
		View view = LayoutInflater.from(context).inflate(R.layout.steply_tab_item, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabIcon);
		iv.setBackgroundResource(resourceImg);
		TextView tv = (TextView) view.findViewById(R.id.tabText);
		tv.setText(text);
		return view;
	}

	public void showLoading() {
		findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
	}

	private void closeSteply() {
		// Sends the whole task to the background without finishing any activity, then records the
		// exit event in metrics.
		moveTaskToBack(true);
		((SteplyApplication) getApplicationContext()).getMetrics().markEventHappened("exit app");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.steply_close) {
			closeSteply();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key is passed to the current tab's activity; for Profile, ProfileTab passes it
		// on again to its own visible inner tab.
		getCurrentActivity().openOptionsMenu();
		return false;
	}
}
