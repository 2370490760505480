/*
 * Shows the user guide layout under a toolbar titled with the user guide string; it has no logic
 * of its own.
 */
package com.mivevik.wifi.activity;

import android.os.Bundle;

import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;

/**
 * Tells how to send and how to receive.
 */
public class UserGuiderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guider);
        setupToolbar(R.string.user_guide);
    }
}
