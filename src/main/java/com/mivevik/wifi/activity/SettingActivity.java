/*
 * Settings menu. One click listener routes the language row to SelectLanguageDialog, the devices
 * row to EquipmentActivity, and the traffic row to FlowDisplayActivity, along with the size of the
 * receive folder.
 */
package com.mivevik.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.dialog.SelectLanguageDialog;
import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;

import java.io.File;

/**
 * Language, connected devices and traffic.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar(R.string.setting);
        findViewById(R.id.setting_language).setOnClickListener(this);
        findViewById(R.id.setting_equipment).setOnClickListener(this);
        findViewById(R.id.setting_flow).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_language:
                new SelectLanguageDialog().show(getSupportFragmentManager(), "language");
                break;
            case R.id.setting_equipment:
                startActivity(new Intent(this, EquipmentActivity.class));
                break;
            case R.id.setting_flow:
                // "js" carries the bytes received so far: everything under the receive folder.
                File received = new File(P2PManager.getSavePath(0)).getParentFile();
                // The size is walked again on every tap, so it includes files received since the
                // last visit.
                startActivity(new Intent(this, FlowDisplayActivity.class).putExtra("js", (int) sizeOf(received)));
                break;
            default:
                break;
        }
    }

    /**
     * Adds up file lengths recursively: listFiles gives null for a plain file, which then counts
     * its own length. A folder with a 100-byte file, a 50-byte file and an empty subfolder totals
     * 150; a path that does not exist counts 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
