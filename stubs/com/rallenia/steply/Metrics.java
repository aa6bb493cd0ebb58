// Stand-in for the analytics service of the native client (SteplyApplication.getMetrics()):
// no service here, so sessions, page views and events are only logged.
package com.rallenia.steply;

import android.util.Log;

public class Metrics {
    private static final String TAG = "Metrics";

    public void startPushing() {
        Log.d(TAG, "start session");
    }

    public void stopPushing() {
        Log.d(TAG, "end session");
    }

    public void markPageOpened(String page) {
        Log.d(TAG, "page " + page);
    }

    public void markEventHappened(String event) {
        Log.d(TAG, "event " + event);
    }
}
