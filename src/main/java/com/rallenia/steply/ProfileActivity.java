/*
 * Base for tab-host activities that show a user's profile; subclasses supply the user, the scroll
 * view, the root activity and the loading indicator. setUserView fills the header fields and
 * starts a GetCachedImageTask for the profile picture. LoadProfileTask is shared by the grid tabs
 * and the info tab, and when given a ProfileActivity it posts hideLoading and setUserView to that
 * activity's UI thread.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.app.TabActivity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenia.steply.model.SteplyUser;

/**
 * Functionalities that one Profiles Subactivity must have.
 *
 */
public abstract class ProfileActivity extends TabActivity {
    private static final String TAG = "ProfileActivity";
    
    public abstract SteplyUser getUser();
    public abstract CustomScrollView getScrollView();
    protected abstract SteplyMain getRootActivity();
    public abstract void showLoading();
    public abstract void hideLoading();
    
    /* Display the profile details on the view */
    public void setUserView() {
        SteplyUser user = getUser();
        if (user != null) {
            ImageView profilePic;
            TextView displayname;
            TextView username;
            TextView photosCnt;
            TextView followersCnt;
            profilePic = (ImageView) findViewById(R.id.profile_pic);
            displayname = (TextView) findViewById(R.id.display_name);
            username = (TextView) findViewById(R.id.username);
            photosCnt = (TextView) findViewById(R.id.photos_count);
            followersCnt = (TextView) findViewById(R.id.followers_count);
            displayname.setText(user.getDisplayName());
            username.setText("@"+user.getUserName());
            photosCnt.setText(""+user.getPhotosCount());
            followersCnt.setText(""+user.getFollowersCount());
            String profilePicUrl = user.getProfilePicUrl();
            new GetCachedImageTask()
                .execute(this, profilePic, profilePicUrl, true);
        }
    }
    
    /**
     * With a second argument it casts that to ProfileActivity and posts the header refresh to it;
     * with one argument it only logs.
     */
    public static class LoadProfileTask extends AsyncTask<Activity, Object, Object> {
        
        @Override
        protected Object doInBackground(Activity... params) {
            Log.d("LoadProfileTask", "start LoadProfileTask");
            Activity activity = params[0];
            if (params.length > 1) {
                final ProfileActivity pa = (ProfileActivity) params[1];
                pa.runOnUiThread(new Runnable() {
                    public void run() {
                        pa.hideLoading();
                        pa.setUserView();
                    }
                });
            }
            return null;
        }
     }
}
