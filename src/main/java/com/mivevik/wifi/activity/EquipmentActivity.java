/*
 * Lists the peers stored by AppUtils.saveInfoAsJson in a RecyclerView through EquipmentAdapter,
 * read once when the screen opens.
 */
package com.mivevik.wifi.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.EquipmentAdapter;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.utils.AppUtils;

/**
 * The devices files were sent to or received from, as saved after each transfer.
 */
public class EquipmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar(R.string.equipment);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Loaded only in onCreate, so peers saved while this screen is open show after it is
        // reopened; an empty or unreadable store gives an empty list.
        list.setAdapter(new EquipmentAdapter(this, AppUtils.loadInfoFromJson(this)));
    }
}
