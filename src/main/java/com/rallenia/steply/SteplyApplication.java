package com.rallenia.steply;

import android.app.Application;

public class SteplyApplication extends Application {
    private static final String APP_KEY = "YOUR_STEPLY_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        Steply.initialize(this, APP_KEY);
    }
}
