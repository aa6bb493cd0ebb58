/*
 * Shows one user's profile screen. onCreate reads the username extra and builds a SteplyUser from
 * the profile that NetworkUtil returns for it. It then inflates the layout and adds three tabs
 * (photos, likes and info), each hosting its own activity through an Intent. setUserView copies
 * the user's names, counts and profile picture into the header, and runs again on every resume so
 * the header shows the current user field. The close button moves the whole task to the background
 * and records an exit event instead of finishing the activity.
 */
package com.rallenia.steply;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallenia.steply.model.SteplyUser;

/**
 * This class display a profile page.
 */
public class ViewProfile extends ProfileActivity implements View.OnClickListener {
    private static final String TAG = "ViewProfile";

    // model
    private SteplyUser user = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Expects the launching Intent to carry a "username" extra, as the profile click listeners
        // in ViewSinglePhoto supply.
        String username = extras.getString("username");

        user = new SteplyUser(NetworkUtil.getProfile(username,
                getApplicationContext()));

        Log.d(TAG, "taskId " + getTaskId());
        // The layout must be set before getTabHost and the findViewById calls below, since both
        // look up views inside it.
        setContentView(R.layout.steply_view_profile);

        getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Use a custom view to draw the tab label text
        // This create a tab to show photos
        intent = new Intent().setClass(getBaseContext(), ProfilePhotoTab.class);
        // Each tab gets a custom indicator view from createTabView rather than a plain string
        // label; the tag passed to newTabSpec is what identifies the tab.
        View photoTabView = createTabView(tabHost.getContext(),
                getString(R.string.steply_tab_photos));
        spec = tabHost.newTabSpec("photos").setIndicator(photoTabView)
                .setContent(intent);
        tabHost.addTab(spec);

        // This create a tab to show liked photos
        intent = new Intent().setClass(getBaseContext(), ProfileLikesTab.class);
        View likesTabView = createTabView(tabHost.getContext(),
                getString(R.string.steply_tab_likes));
        spec = tabHost.newTabSpec("likes").setIndicator(likesTabView)
                .setContent(intent);
        tabHost.addTab(spec);

        // This create a tab to show user's information
        intent = new Intent().setClass(getBaseContext(), ProfileInfoTab.class);
        View infoTabView = createTabView(tabHost.getContext(),
                getString(R.string.steply_tab_info));
        spec = tabHost.newTabSpec("info").setIndicator(infoTabView)
                .setContent(intent);
        tabHost.addTab(spec);

        // Selects the photos tab, the first one added, as the tab shown on open.
        tabHost.setCurrentTab(0);

        // onClick below acts only on this close button id.
        findViewById(R.id.steply_close).setOnClickListener(this);

        // show the meta data
        setUserView();
    }

    /* (non-Javadoc)
     * @see com.rallenia.steply.ProfileActivity#getScrollView()
     */
    @Override
    public CustomScrollView getScrollView() {
        return (CustomScrollView) findViewById(R.id.scrollview);
    }

    /* (non-Javadoc)
     * @see com.rallenia.steply.ProfileActivity#getUser()
     */
    @Override
    public SteplyUser getUser() {
        return user;
    }

    /* (non-Javadoc)
     * @see com.rallenia.steply.ProfileActivity#setUserView()
     */
    @Override
    public void setUserView() {
        // user is null only if this runs before onCreate has built it.
        if (user != null) {
            ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);
            TextView displayname = (TextView) findViewById(R.id.display_name);
            TextView username = (TextView) findViewById(R.id.username);
            TextView photosCnt = (TextView) findViewById(R.id.photos_count);
            TextView followersCnt = (TextView) findViewById(R.id.followers_count);

            displayname.setText(user.getDisplayName());
            // Example: a user name of "ann" shows as "@ann"; the counts become strings by
            // concatenation with an empty string.
            username.setText("@" + user.getUserName());
            photosCnt.setText("" + user.getPhotosCount());
            followersCnt.setText("" + user.getFollowersCount());

            String profilePicUrl = user.getProfilePicUrl();
            // The picture loads asynchronously through GetCachedImageTask, so the ImageView is
            // filled after this method returns.
            new GetCachedImageTask().execute(this, profilePic, profilePicUrl, true);
        }
    }

    /* (non-Javadoc)
     * @see com.rallenia.steply.ProfileActivity#getRootActivity()
     */
    @Override
    protected SteplyMain getRootActivity() {
        return null;
    }

    @Override
    public void showLoading() {
        findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // INVISIBLE keeps the spinner's space in the layout, so hiding it does not shift the
        // header.
        findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
    }

    /**
     * Move steply into background
     */
    private void closeSteply() {
        // Passing true lets the task go to the back even when this is not its root activity; the
        // activity itself stays alive.
        moveTaskToBack(true);
        ((SteplyApplication) getApplicationContext()).getMetrics().markEventHappened("exit app");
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
        // Refreshes the header on every return to the screen, after the first fill in onCreate.
        setUserView();
        final TabHost tabHost = getTabHost();
        Log.d(TAG, tabHost.getCurrentTabView().toString());
        // Gives focus to the selected tab's indicator view so key navigation starts there.
        tabHost.getCurrentTabView().requestFocus();
    }

    /**
     * Customize tab label view.
     * @param context
     * @param text
     * @return A View containing tab label
     */
    private static View createTabView(final Context context, final String text) {
        // Inflated with a null parent, so the layout params of the layout's root are not applied
        // until the TabHost attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.steply_profile_tab_item, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(text);
        return view;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Any other clicked view id falls through and does nothing.
        switch (v.getId()) {
            case R.id.steply_close:
                closeSteply();
                break;
        }

    }
}
