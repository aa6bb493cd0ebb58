// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had here:
// only the session calls the app makes; each is written to the log and nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * The apiKey is ignored here, while Flurry's own agent starts the session under that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
    }
}
