package com.mivevik.wifi.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mivevik.wifi.R;
import com.mivevik.wifi.utils.AppUtils;

import java.util.Locale;

/**
 * Common parent for the app's activities. The back and create overrides only delegate to the
 * superclass.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Runs the screen in the language chosen in the settings, such as "es" or "zh-rTW" for
     * zh_TW; with none chosen it keeps the phone's.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        String[] language = AppUtils.getLanguage(newBase).split("-r|_");
        if (!language[0].isEmpty()) {
            Configuration configuration = new Configuration();
            configuration.setLocale(language.length > 1 ? new Locale(language[0], language[1]) : new Locale(language[0]));
            applyOverrideConfiguration(configuration);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Makes R.id.toolbar the action bar with the title and a back arrow that leaves the screen.
     */
    protected void setupToolbar(int titleRes) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleRes);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
