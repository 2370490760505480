/*
 * Shows the about screen: the installed version name is appended below the version text, and a
 * click on the privacy entry opens the privacy terms dialog.
 */
package com.mivevik.wifi.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.dialog.PrivacytermsDialog;

/**
 * The app's name and version, and the privacy terms.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupToolbar(R.string.about);
        try {
            // Looked up for the app's own package; if the lookup fails, the stack trace is printed
            // and the text keeps no version line.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).append("\n" + getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A new dialog is made on every click and shown under the tag privacy.
        findViewById(R.id.about_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PrivacytermsDialog().show(getSupportFragmentManager(), "privacy");
            }
        });
    }
}
