package com.rallenia.steply;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenia.steply.model.SteplyPhoto;
import com.rallenia.steply.model.SteplyUser;

import java.util.List;

/**
 * This class displays a single photo.
 */
public class ViewSinglePhoto extends Activity implements View.OnClickListener {
    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    private static final String TAG = "ViewSinglePhoto";

    /**
     * This one id ties showDialog, dismissDialog and onCreateDialog to the same managed dialog.
     */
    private static final int PROGRESS_DIALOG = 1;

    // /////////////////////////////////////////////////////////////////////////
    // Fields
    // /////////////////////////////////////////////////////////////////////////
    private SteplyApplication context;

    private SteplyPhoto photo;

    private List<SteplyUser> mLikedUserList;

    /**
     * The username to open is read from the clicked view's tag. Every view given this listener
     * must have its tag set to a username String first.
     */
    private View.OnClickListener viewProfile = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ViewProfile.class);
            intent.putExtra("username", (String) v.getTag());
            startActivity(intent);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "taskId " + getTaskId());
        setContentView(R.layout.steply_view_single_photo);
        context = (SteplyApplication) getApplicationContext();

        photo = context.getCurrentPhoto();
        // With no current photo the activity finishes without wiring any listeners.
        if (photo == null) {
            finish();
        } else {
            showImage();
            showImageInfo();

            findViewById(R.id.like_button).setOnClickListener(this);
            findViewById(R.id.unlike_button).setOnClickListener(this);
            findViewById(R.id.steply_close).setOnClickListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        ((SteplyApplication) getApplicationContext()).getMetrics()
                .markPageOpened("ViewSinglePhoto: " + context.getCurrentPhoto().getPid());
    }

    /**
     * This method is used to show the photo using
     * {@link GetCachedImageTask}.
     */
    private void showImage() {
        String url = photo.getUrl();
        Log.d(TAG, url);
        new GetCachedImageTask().execute(this,
                findViewById(R.id.photo_view), url, true);
    }

    /**
     * This method is used to show the information of a single photo (user,
     * description, like count, uploading time).
     */
    private void showImageInfo() {

        // description
        if (photo.getDescription() != null && !photo.getDescription().equals("")) {
            TextView tv = (TextView) findViewById(R.id.description);
            tv.setText(photo.getDescription());
        } else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }

        // user info
        SteplyUser user = photo.getUser();
        TextView tv = (TextView) findViewById(R.id.profile_displayname);
        tv.setText(user.getDisplayName());
        tv.setTag(user.getUserName());
        tv.setOnClickListener(viewProfile);

        // upload timestamp
        TextView uploadTimestamp = (TextView) findViewById(R.id.upload_timestamp);
        uploadTimestamp.setText(photo.getDateInWord());

        // liked information
        TextView likedDescription = (TextView) findViewById(R.id.liked_description);
        // The format string receives the like count as its only argument.
        likedDescription.setText(String.format(getString(R.string.liked_description_fs),
                photo.getLikesCount()));

        // user profile picture
        ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);
        profilePic.setTag(user.getUserName());
        profilePic.setOnClickListener(viewProfile);

        new GetCachedImageTask().execute(this, profilePic,
                user.getProfilePicUrl(), true);

        // like dislike button
        updateLikeButton();

        // liked users information
        new LoadLikedUserTask().execute(new Boolean[0]);
    }

    /**
     * Update the like button and like count label based on the current liking
     * status.
     */
    private void updateLikeButton() {
        // Exactly one of the like and unlike buttons is visible at a time. INVISIBLE keeps both in
        // the same place in the layout.
        boolean liked = photo.getLiked();
        findViewById(R.id.like_button).setVisibility(liked ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.unlike_button).setVisibility(liked ? View.VISIBLE : View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.like_count);
        tv.setText(Integer.toString(photo.getLikesCount()));

    }

    /**
     * Asynchronously make a like request. Shows loading when request is in
     * progress. When receive a response, update self model to reflect the
     * update and update the like button to reflect the new model. An error
     * message is shown when the request fails.
     */
    private void likePhoto() {
        // The dialog must be shown before the request starts, because both result branches call
        // hideLoading, which dismisses it.
        showLoading();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                final String response = NetworkUtil.likePhoto(photo.getPid(),
                        getApplicationContext());

                // doInBackground runs off the main thread. The result is therefore posted to
                // uiHandler, since views may only be touched on the UI thread.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null response means the request succeeded. Any other value is an error
                        // message shown as a toast.
                        if (response == null) {
                            // The local model changes only after the server accepts the like, so
                            // the button always shows the confirmed state.
                            photo.like();
                            updateLikeButton();
                            hideLoading();
                        } else {
                            Log.d(TAG, "hide loading");
                            hideLoading();
                            Log.d(TAG, "toast");
                            Toast.makeText(ViewSinglePhoto.this, response, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Asynchronously make a unlike request. Shows loading when request is in
     * progress. When receive a response, update self model to reflect the
     * update and update the like button to reflect the new model. An error
     * message is shown when the request fails.
     */
    private void unlikePhoto() {
        showLoading();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                final String response = NetworkUtil.unlikePhoto(photo.getPid(),
                        getApplicationContext());

                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Same contract as likePhoto: null means success, and anything else is the
                        // error text to show.
                        if (response == null) {
                            photo.unlike();
                            updateLikeButton();
                            hideLoading();
                        } else {
                            hideLoading();
                            Toast.makeText(ViewSinglePhoto.this, response, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Move steply into background
     */
    private void closeSteply() {
        moveTaskToBack(true);
        ((SteplyApplication) getApplicationContext()).getMetrics().markEventHappened("exit app");
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        switch (v.getId()) {
            case R.id.steply_close:
                closeSteply();
                break;
            case R.id.like_button:
                likePhoto();
                break;
            case R.id.unlike_button:
                unlikePhoto();
                break;
        }

    }

    /**
     * Shows a rotating progress bar and a progress dialog to indicate a
     * request is in progress.
     */

    public void showLoading() {
        findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
        showDialog(PROGRESS_DIALOG);
    }

    /**
     * Hide the rotating progress bar and dismiss the progress dialog.
     */
    public void hideLoading() {
        findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
        // dismissDialog throws if this id was never shown through showDialog. hideLoading must
        // only follow showLoading.
        dismissDialog(PROGRESS_DIALOG);

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case PROGRESS_DIALOG:
                // With managed dialogs this runs only on the first showDialog for the id. Later
                // calls reuse the same instance.
                dialog = new ProgressDialog(this);
                dialog.setMessage("Loading...");
                return dialog;
            default:
                return null;
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // //////////////////////////////////////////////////////////////////////////
    /**
     * This class fetch the like user information and display them.
     */
    private class LoadLikedUserTask extends AsyncTask<Boolean, Object, Object> {

        /*
         * This function MUST be run in background because it makes a network
         * request.
         */
        @Override
        protected Object doInBackground(Boolean... params) {
            Log.d("LoadPhotoListTask", "start LoadPhotoListTask");
            String response = NetworkUtil.listLikedUsersOfPhoto(getApplicationContext(),
                    photo.getPid());
            mLikedUserList = NetworkUtil.parseUserList(response, false, 75);
            // At most 6 liked users are displayed. subList returns a view backed by the parsed
            // list, not a copy.
            if (mLikedUserList.size() > 6)
                // only use the first 6 liked users
                mLikedUserList = mLikedUserList.subList(0, 6);
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
        }

        /*
         * No need to worry this method as it will only be ran when
         * doInBackground finished. (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // This runs on the UI thread after doInBackground. At that point mLikedUserList has
            // been assigned and capped.
            LinearLayout container = (LinearLayout) findViewById(R.id.liked_users_container);
            for (SteplyUser u : mLikedUserList) {
                ImageView iv = (ImageView) LayoutInflater.from(context)
                        .inflate(R.layout.steply_liked_user, container, false);
                iv.setTag(u.getUserName());
                iv.setOnClickListener(viewProfile);
                // Views are appended without clearing the container. The task is started once from
                // showImageInfo, so no duplicates build up.
                container.addView(iv);
                new GetCachedImageTask().execute(ViewSinglePhoto.this, iv,
                        u.getProfilePicUrl(), true);
            }
            container.requestLayout();
        }

    }
}
