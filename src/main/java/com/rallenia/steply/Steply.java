/*
 * Keeps one process-wide Steply instance, created by initialize, which must run before any static
 * entry point because getInstance just returns the stored field. Each entry point builds an Intent
 * and passes it to submitIntent. If a username is stored in the private "Steply" preferences,
 * submitIntent posts the launch to the main-thread handler. Otherwise it parks the launch in
 * mPostLoginRunnable and shows the bundled splash page, and logUserIn later stores the credentials
 * and posts the parked launch once. JavascriptInterface exposes the same login state and actions
 * to web pages.
 */
package com.rallenia.steply;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

public class Steply {
    private static final String TAG = "Steply";
    private static final boolean LOGGING_ENABLED = true;

    /**
     * Null until initialize runs, and replaced on every later initialize call.
     */
    private static Steply sInstance;

    // Flag used to mark the integration.
    public static final boolean INTEGRATE = false;
    public static final String STEPLY_HOST = "steply.com";
    public static final String SERVER_URL = "https://photoshare.example";

    private Context mApplicationContext;
    private String mAppKey;
    private String mDomain;
    private String mServerUrl;
    /**
     * At most one parked launch: a second submitIntent while logged out overwrites the first, so
     * only the latest one runs after login.
     */
    private Runnable mPostLoginRunnable;
    /**
     * Created in the constructor, so it is bound to the looper of whatever thread calls
     * initialize.
     */
    Handler mMainThreadHandler;

    /**
     * Replacing the instance also drops any parked launch and any setDomain or setServerUrl
     * overrides.
     */
    public static synchronized void initialize(Context ctx, String appKey) {
        sInstance = new Steply(ctx, appKey);
    }

    /**
     * Goes through submitIntent, so Main opens only once a user is logged in.
     */
    public static void launch() {
        Intent intent = new Intent(getInstance().getContext(), Main.class);

        getInstance().submitIntent(intent);
    }

    public static void uploadPhoto(Uri imageUri) {
        Intent intent = new Intent(getInstance().getContext(), UploadPhoto.class);
        // The URI travels as a string, and UploadPhoto resolves it through a media query; the path
        // overload below skips that query.
        intent.putExtra(UploadPhoto.IMAGE_URI, imageUri.toString());

        getInstance().submitIntent(intent);
    }

    public static void uploadPhoto(String imagePath) {
        Intent intent = new Intent(getInstance().getContext(), UploadPhoto.class);
        intent.putExtra(UploadPhoto.IMAGE_PATH, imagePath);

        getInstance().submitIntent(intent);
    }

    public static boolean isUserLoggedIn() {
        return getInstance().isLoggedIn();
    }

    public static Steply getInstance() {
        return sInstance;
    }

    private Steply(Context ctx, String appKey) {
        mApplicationContext = ctx;
        mAppKey = appKey;
        mDomain = STEPLY_HOST;
        mServerUrl = SERVER_URL;
        
        // A no-argument Handler uses the calling thread's Looper, which is the main thread when
        // initialize is called from Application.onCreate.
        mMainThreadHandler = new Handler();
    }

    /**
     * Stores the three strings and then runs the parked launch; commit writes synchronously, so
     * isLoggedIn already returns true when that launch runs.
     */
    public void logUserIn(String username, String password, String credentials) {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("username", username);
        e.putString("password", password);
        e.putString("credentials", credentials);
        e.commit();
        
        if (mPostLoginRunnable != null) {
            mMainThreadHandler.post(mPostLoginRunnable);
            // Cleared after posting so the parked launch runs only once.
            mPostLoginRunnable = null;
        }
    }

    /**
     * Writes empty strings rather than removing the keys, which isLoggedIn treats as logged out;
     * any parked launch is left in place.
     */
    public void logUserOut() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("username", "");
        e.putString("password", "");
        e.putString("credentials", "");
        e.commit();
    }

    public boolean isLoggedIn() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Only the username decides login: a stored "" or a missing key both give false, whatever
        // the password holds.
        return !prefs.getString("username", "").equals("");
    }

    public String getUsername() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        return prefs.getString("username", "");
    }

    public String getPassword() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        return prefs.getString("password", "");
    }

    /**
     * Retrieve the Steply host
     *
     * @return The host name
     */
    public String getSteplyHost() {
        // Starts as STEPLY_HOST and changes only through setDomain.
        return mDomain;
    }

    /**
     * Retrieve the stored user credentials string
     *
     * @return The user credential string
     */
    public String getCredentials() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        return prefs.getString("credentials", "");
    }

    public void submitIntent(final Intent intent) {
        Runnable r = new Runnable() {
            public void run() {
                // Each launch first sends the NativeBrowser.ACTION_FINISH broadcast and then
                // starts the target activity.
                Intent killIntent = new Intent(NativeBrowser.ACTION_FINISH);
                getContext().sendBroadcast(killIntent);

                // Starting an activity from a non-activity context, such as the Application that
                // SteplyApplication passes in, requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        };

        // Login is checked when the intent is submitted, not when the posted runnable runs.
        if (isLoggedIn()) {
            mMainThreadHandler.post(r);
        } else {
            mPostLoginRunnable = r;
            launchSplashScreen();
        }
    }

    private void launchSplashScreen() {
        Runnable r = new Runnable() {
            public void run() {
                Intent intent = new Intent(Steply.getInstance().getContext(), NativeBrowser.class);
                // Splash page loaded from the app's bundled assets and shown without an action
                // bar.
                String url = "file:///android_asset/steply/splash.html";

                intent.putExtra(NativeBrowser.URL, url);
                intent.putExtra(NativeBrowser.NO_ACTIONBAR, true);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getContext().startActivity(intent);
            }
        };
        mMainThreadHandler.post(r);
    }

    public Context getContext() {
        return mApplicationContext;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    //
    // JavaScript Interface Class
    //

    public static class JavascriptInterface {
        private static final String TAG = "SteplyJsInterface";

        private Context mContext;

        public JavascriptInterface(Context ctx) {
            mContext = ctx;
        }

        /**
         * Calling in from a page also releases any launch that submitStart parked while logged
         * out.
         */
        public void logUserIn(String username, String password, String credentials) {
            Steply.getInstance().logUserIn(username, password, credentials);
        }

        /**
         * After clearing the credentials and broadcasting finish, launch finds no user, so it
         * parks Main and shows the splash page again.
         */
        public void logUserOut() {
            Steply.getInstance().logUserOut();

            Intent killIntent = new Intent(NativeBrowser.ACTION_FINISH);
            mContext.sendBroadcast(killIntent);

            Steply.launch();
        }

        public String getUsername() {
            return Steply.getInstance().getUsername();
        }

        public String getPassword() {
            return Steply.getInstance().getPassword();
        }

        public String getAppKey() {
            return Steply.getInstance().getAppKey();
        }

        public String getSteplyHost() {
            return Steply.getInstance().getSteplyHost();
        }
    }

    /**
     * Builds the interface on the singleton's application context; initialize must have run first.
     */
    public static JavascriptInterface createJavascriptInterface() {
        return new JavascriptInterface(getInstance().getContext());
    }
}
