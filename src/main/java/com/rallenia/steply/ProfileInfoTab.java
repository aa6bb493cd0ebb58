/*
 * Profile info tab inside a ProfileActivity host, showing the host user's followings count, bio
 * and web text, with an upload button. The button opens the system image picker, and the picked
 * image is passed to Upload as a file URI. Reload runs a LoadProfileTask subclass that refreshes
 * the host header and then these fields.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rallenia.steply.model.SteplyUser;

import java.io.File;

public class ProfileInfoTab extends Activity
    implements View.OnClickListener {
    static final String TAG = "ProfileInfoTab";
    /**
     * Request code shared by startActivityForResult in onClick and the check in onActivityResult;
     * it only has to match in both places.
     */
    static final int PICK_IMAGE_REQUEST = 123;
    /**
     * Kept so that a reload can cancel the previous profile task.
     */
    ProfileActivity.LoadProfileTask mProfileTask; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.steply_profile_info_tab);
        findViewById(R.id.upload_button).setOnClickListener(this);
        setInfo();
    }

    /**
     * The picked image goes to Upload as a file URI ("fileUri").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, cancelled picks and results without a URI are ignored.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Non-file URIs are resolved through the MediaStore DATA column to a file path; with no
        // cursor, no such column, no row or a null path, nothing is uploaded.
        if (!"file".equals(uri.getScheme())) {
            Cursor c = getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            String path = null;
            if (c != null) {
                int column = c.getColumnIndex(MediaStore.Images.Media.DATA);
                path = column != -1 && c.moveToFirst() ? c.getString(column) : null;
                c.close();
            }
            if (path == null) {
                return;
            }
            uri = Uri.fromFile(new File(path));
        }
        Intent intent = new Intent(getBaseContext(), Upload.class);
        intent.putExtra("fileUri", uri.toString());
        startActivity(intent);
    }
    
    @Override
    public void onResume() {
    	// Records the page open with the username, so it depends on the host having a user.
    	super.onResume();
    	((SteplyApplication)getApplicationContext()).getMetrics()
    		.markPageOpened("ProfileInfoTab: "+getUser().getUserName());
    }
    
    /**
     * Assumes the parent is a ProfileActivity; the cast throws otherwise.
     */
    public SteplyUser getUser() {
        ProfileActivity pa = (ProfileActivity)getParent();
        return pa.getUser();
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.upload_button:
            Log.d(TAG, "upload button click");
            // TODO: Move out into util
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
            Log.d(TAG, "upload button click end");
            break;
        default:
            break;
        }
    }
   
    /**
     * With a null user the fields keep their layout text.
     */
    public void setInfo() {
        ProfileActivity pa = (ProfileActivity)getParent();
        SteplyUser user = pa.getUser();
        if (user != null) {
            TextView followingsCount;
            TextView bio;
            TextView web;
            
            followingsCount = (TextView) findViewById(
                    R.id.profile_info_followings_count);
            bio = (TextView) findViewById(R.id.profile_info_bio);
            web = (TextView) findViewById(R.id.profile_info_web);
            
            followingsCount.setText(Integer.toString(user.getFollowingsCount()));
            bio.setText(user.getDescription());
            web.setText(user.getWeb());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch(item.getItemId()) {
        case R.id.reload:
            refresh(null);
            ret = true;
            break;
        case R.id.logout:
            ((SteplyApplication)getApplicationContext()).logout();
            Intent intent;            
            intent = new Intent(getBaseContext(), SplashScreen.class);
            startActivity(intent);
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    private SteplyMain getRootActivity() {
        return getProfileActivity().getRootActivity();
    }    
    
    private ProfileActivity getProfileActivity() {
        return (ProfileActivity)getParent();
    }
    
    /**
     * Shows loading on the root if there is one, else on the host, and then runs a profile task
     * that does the base work before posting setInfo.
     */
    protected void refresh(Bundle savedInstanceState) {
        Log.d(TAG, "refresh");
        SteplyMain root = getRootActivity();
        ProfileActivity pa = getProfileActivity();
        if (root != null) {
            root.showLoading();
        } else if (pa != null) {
            pa.showLoading();
        }
        if (mProfileTask != null) {
            mProfileTask.cancel(true);
        }
        
        mProfileTask = new ProfileActivity.LoadProfileTask() {
            @Override
            protected Object doInBackground(Activity... activity) {
                super.doInBackground(activity);
                // Posted after the base work, whose header refresh is posted only when the host
                // was passed in, so setInfo runs on the UI thread either way.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setInfo();
                    }
                });
                return null;
            }
        };
        
        // Passes the host and root when a host exists, which makes the base task refresh the
        // header and hide loading.
        if (pa != null) {
            mProfileTask.execute(this, pa, root);            
        } else {
            mProfileTask.execute(this);
        }
    }
}
