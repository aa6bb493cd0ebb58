/*
 * Fills the settings layout's version text with this package's versionName, formatted through the
 * version string resource.
 */
package com.rallenia.labelbox;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The settings screen the menu key opens: the app's name and version.
 */
public class Settings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // If the package lookup throws, this stays empty and the string is still formatted, just
        // without a version name.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, version));
    }
}
