/*
 * Shows a first-run form for choosing a nickname and head icon, then opens MainActivity. onCreate
 * sets the layout, prefills the name field with the device model, attaches the OK listener, and
 * starts a background thread. That thread walks external storage for files whose names contain a
 * fixed installer name and logs one of two analytics events, depending on whether exactly one file
 * was found. iconClick records the tapped icon index. The OK listener saves the name, the index
 * and a derived share name, starts MainActivity and finishes.
 */
package com.mivevik.wifi.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.EventTracker;
import com.mivevik.wifi.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 启动时自定义昵称与头像的Activity
 */
public class RegisteredActivity extends BaseActivity {

    /**
     * Starts at 0 and changes only in iconClick, so saving without a tap stores icon 0.
     */
    private int iconIndex = 0;
    private String nickname;
    private TextView okButton;
    private EditText nameEdit;
    private ImageView iconView;
    private Random random = new Random();
    private InputMethodManager inputMethodManager;
    /**
     * Filled only by findApkFiles on the background thread started in onCreate, and read on that
     * same thread once the walk completes.
     */
    private List<File> apkFiles = new ArrayList<>();

    /**
     * Depth-first recursive walk. Every subdirectory is descended into, and every file whose name
     * contains s is added unless its path ends with the excluded suffix. listFiles returns null
     * for non-directories or on I/O errors, which quietly ends that branch. Recursion depth equals
     * the directory depth.
     */
    private void findApkFiles(File dir, String s) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    findApkFiles(files[i], s);
                } else if (files[i].getName().contains(s)) {
                    // Leaves out matches whose path ends with this suffix, such as the copy
                    // ShareAppActivity writes to the storage root when that root path ends in a 0
                    // directory.
                    if (!files[i].getAbsolutePath().endsWith("0/as.apk")) {
                        Log.v("RegisteredActivity", "files[i] = " + files[i].getAbsolutePath());
                        apkFiles.add(files[i]);
                    }
                }
            }
        }
    }

    private void initViews() {
        okButton = (TextView) findViewById(R.id.activity_regixtered_ok);
        nameEdit = (EditText) findViewById(R.id.activity_regixtered_names);
        iconView = (ImageView) findViewById(R.id.activity_regixtered_icon);

        // Runs after the views are looked up, because it reads nameEdit.
        fillDefaultName();
    }

    /**
     * Only an empty field gets the device model name, so any text already present is kept.
     */
    private void fillDefaultName() {
        if (nameEdit.getText().length() == 0) {
            nameEdit.setText(Build.MODEL);
        }
    }

    private void setupOkClick() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            public void onClick(View v) {
                // The field is read at tap time, so the latest edit is what gets saved.
                nickname = nameEdit.getText().toString();
                // An empty name shows a toast and keeps this screen open with nothing saved.
                if (nickname.equals("") || nickname.isEmpty()) {
                    ToastUtils.showToast(RegisteredActivity.this, R.string.enter_nickname);
                } else {
                    // Name and icon are saved before the share name built from both. For example,
                    // nickname Pixel, random 7 and icon 2 give SHARE_Pixel_72.
                    AppUtils.saveName(RegisteredActivity.this, nickname);
                    AppUtils.saveIcon(RegisteredActivity.this, iconIndex);
                    AppUtils.saveWifiName(RegisteredActivity.this, generateShareName());
                    // MainActivity is started before this activity finishes, so the user lands
                    // there rather than on whatever was below.
                    Intent intent = new Intent(RegisteredActivity.this, MainActivity.class);
                    startActivity(intent);
                    EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "start");

                    RegisteredActivity.this.finish();
                }
            }
        });
    }

    /**
     * Same format as in ModifyIconActivity: prefix, nickname and underscore, then a random 0..99
     * directly followed by the icon index.
     */
    public String generateShareName() {
        return "SHARE_" + nickname + "_" + random.nextInt(100) + iconIndex;
    }

    /**
     * Each known id sets iconIndex to 0..7 and shows icons[i]. Every branch, unknown ids included,
     * logs the same analytics event.
     */
    public void iconClick(View view) {
        int[] icons = MyApplication.getInstance().getHeadIcons();
        switch (view.getId()) {
            case R.id.a:
                iconIndex = 0;
                iconView.setImageResource(icons[0]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.b:
                iconIndex = 1;
                iconView.setImageResource(icons[1]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.c:
                iconIndex = 2;
                iconView.setImageResource(icons[2]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.d:
                iconIndex = 3;
                iconView.setImageResource(icons[3]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.e:
                iconIndex = 4;
                iconView.setImageResource(icons[4]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.f:
                iconIndex = 5;
                iconView.setImageResource(icons[5]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.g:
                iconIndex = 6;
                iconView.setImageResource(icons[6]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            case R.id.h:
                iconIndex = 7;
                iconView.setImageResource(icons[7]);
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
            default:
                EventTracker.trackEvent(RegisteredActivity.this, "Open the application for the first time", "Modify the picture");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered);
        // Fetched once here for the activity's lifetime.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        MyApplication.getInstance().addActivity(this);
        initViews();
        setupOkClick();

        // The storage walk runs on a plain thread so a deep directory tree does not block the UI.
        // The thread is not tied to the activity and keeps running after it finishes.
        new Thread() {
            @Override
            public void run() {
                String baseDir = Environment.getExternalStorageDirectory() + "/";
                File files = new File(baseDir);
                findApkFiles(files, "as.apk");

                Log.v("RegisteredActivity", "seekFiles.size() = " + apkFiles.size());

                // Exactly one match picks the first event; zero matches, or two or more, pick the
                // second.
                if (apkFiles.size() == 1) {
                    EventTracker.trackEvent(RegisteredActivity.this, "WifiApk", "WifiApk Send allShare");
                } else {
                    EventTracker.trackEvent(RegisteredActivity.this, "GoogleApk", "Google Play Download");
                }

            }
        }.start();
    }
}
