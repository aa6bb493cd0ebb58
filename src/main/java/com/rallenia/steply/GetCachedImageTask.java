/*
 * Loads an image in the background: doInBackground makes sure the URL is in GlobalResources' cache
 * and reads the bitmap, then onPostExecute on the UI thread sets it on the image view.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

/**
 * execute(activity, imageView, url, refresh): caches the image of url (GlobalResources) in the
 * background, then shows it in the image view.
 */
public class GetCachedImageTask extends AsyncTask<Object, Object, Bitmap> {
    private static final String TAG = "GetCachedImageTask";
    private ImageView mImageView;

    @Override
    protected Bitmap doInBackground(Object... params) {
        Activity activity = (Activity) params[0];
        // Kept in a field because only doInBackground gets the parameters, but onPostExecute needs
        // the view.
        mImageView = (ImageView) params[1];
        String url = (String) params[2];
        try {
            GlobalResources.cacheImage(url, activity, (Boolean) params[3]);
            return GlobalResources.getCachedImage(url, activity);
        } catch (Exception e) {
            Log.w(TAG, "no image for " + url + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // On failure the view keeps whatever image it had.
        if (result != null)
            mImageView.setImageBitmap(result);
    }
}
