/*
 * Application subclass whose onCreate initializes the Steply singleton with the app key before any
 * activity runs. It also keeps a Metrics object and the currently selected photo in memory, and
 * reads the signed-in user from NetworkUtil's preference file as JSON.
 */
package com.rallenia.steply;

import android.app.Application;

import com.rallenia.steply.model.SteplyPhoto;
import com.rallenia.steply.model.SteplyUser;

import org.json.JSONException;
import org.json.JSONObject;

public class SteplyApplication extends Application {
    private static final String APP_KEY = "YOUR_STEPLY_APP_KEY";
    private final Metrics mMetrics = new Metrics();
    private SteplyPhoto mCurrentPhoto;

    @Override
    public void onCreate() {
        super.onCreate();
        Steply.initialize(this, APP_KEY);
    }

    public Metrics getMetrics() {
        return mMetrics;
    }

    /** The signed-in user as NetworkUtil keeps it (survives a restart), or null. */
    public SteplyUser getCurrentUser() {
        String json = getSharedPreferences(NetworkUtil.PREF, MODE_PRIVATE).getString("user", null);
        try {
            // A missing "user" key gives null directly; malformed JSON throws JSONException, which
            // is caught below and also gives null.
            return json == null ? null : new SteplyUser(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setCurrentPhoto(SteplyPhoto photo) {
        mCurrentPhoto = photo;
    }

    public SteplyPhoto getCurrentPhoto() {
        return mCurrentPhoto;
    }

    public void logout() {
        // Clears every key in NetworkUtil.PREF, so getCurrentUser returns null afterwards;
        // Steply's own login preferences are not touched here.
        getSharedPreferences(NetworkUtil.PREF, MODE_PRIVATE).edit().clear().commit();
        mCurrentPhoto = null;
    }
}
