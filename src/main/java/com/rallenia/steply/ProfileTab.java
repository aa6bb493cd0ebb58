/*
 * Profile screen shown as the Profile tab inside SteplyMain, which itself hosts three inner tabs
 * (photos, likes, info), each launching its own activity through an Intent. The current user is
 * read from SteplyApplication in onCreate and handed out through getUser. setUserView runs on
 * create and again on every resume, so the view follows changes to that user. Loading indicators
 * go up to the parent SteplyMain, and the options menu goes to whichever inner tab is showing.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallenia.steply.model.SteplyUser;

/**
 * 
 * Profile screen; Photos, Likes and Info are built from the tab
 * 
 */
public class ProfileTab extends ProfileActivity {

	private final static String TAG = "ProfileTab";
	private SteplyUser user;

	public ProfileTab() {
		super();
		// Stays null until onCreate reads the application's current user, so getUser returns null
		// before that point.
		user = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = ((SteplyApplication) getApplicationContext()).getCurrentUser();
		Log.d(TAG, "taskId " + getTaskId());

		setContentView(R.layout.steply_profile_tab);

		getResources();

		// Create Tab
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec
		Intent intent; // Reusable Intent for each tab

		// getRootActivity casts the parent to SteplyMain, so this activity must run as a child of
		// SteplyMain's tabs; the inner tab intents are built against that root's base context.
		Activity root = getRootActivity();

		Log.d(TAG, "root taskId " + root.getTaskId());

		intent = new Intent().setClass(root.getBaseContext(), ProfilePhotoTab.class);
		View tabItem = createTabView(tabHost.getContext(), getString(R.string.steply_tab_photos));
		spec = tabHost.newTabSpec("photos").setIndicator(tabItem).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(root.getBaseContext(), ProfileLikesTab.class);
		tabItem = createTabView(tabHost.getContext(), getString(R.string.steply_tab_likes));
		spec = tabHost.newTabSpec("likes").setIndicator(tabItem).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(root.getBaseContext(), ProfileInfoTab.class);
		tabItem = createTabView(tabHost.getContext(), getString(R.string.steply_tab_info));
		spec = tabHost.newTabSpec("info").setIndicator(tabItem).setContent(intent);
		tabHost.addTab(spec);

		// Tab 0 is photos, the first tab added.
		tabHost.setCurrentTab(0);
		setUserView();
	}
	
	@Override
	public CustomScrollView getScrollView() {
		return (CustomScrollView) findViewById(R.id.scrollview);
	}

	@Override
	public SteplyUser getUser() {
		return user;
	}

	@Override
	protected SteplyMain getRootActivity() {
		return (SteplyMain) getParent();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.d(TAG, "onContentChanged");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		setUserView();
		TabHost tabHost = getTabHost();
		Log.d(TAG, tabHost.getCurrentTabView().toString());
		// Gives focus to the selected inner tab's indicator view each time the screen comes back.
		tabHost.getCurrentTabView().requestFocus();
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.steply_profile_tab_item, null);
		TextView tv = (TextView) view.findViewById(R.id.tabText);
		tv.setText(text);
		return view;
	}

	@Override
	public void showLoading() {
		getRootActivity().showLoading();
	}

	@Override
	public void hideLoading() {
		getRootActivity().hideLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opens the menu of the inner tab that is showing and returns false, so this activity
		// shows no menu of its own.
		getCurrentActivity().openOptionsMenu();
		return false;
	}
}
