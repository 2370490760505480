/*
 * Shows received and sent traffic on an arc. readIntentFlow reads received bytes from the intent
 * extra "js" and sent bytes from AppUtils.getFlow. It sets the arc's maximum to their sum and its
 * value to the smaller of the two. initViews then applies these fields, so it must run after
 * readIntentFlow. One colour swatch marks which side the arc value shows.
 */
package com.mivevik.wifi.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.view.ColorArcProgressBar;

public class FlowDisplayActivity extends BaseActivity {

    private ColorArcProgressBar progressBar;
    private TextView sendText;
    private TextView acceptText;
    private TextView sendColorView;
    private TextView acceptColorView;

    private int maxFlow;
    private int acceptedFlow;
    private int sentFlow;
    private int progressValue;
    /**
     * 1 when received traffic exceeds sent traffic, otherwise 0.
     */
    private int acceptLeads = 0;

    private void initViews() {
        sendText = (TextView) findViewById(R.id.activity_flow_send);
        acceptText = (TextView) findViewById(R.id.activity_flow_accep);
        sendColorView = (TextView) findViewById(R.id.activity_flow_send_color);
        acceptColorView = (TextView) findViewById(R.id.activity_flow_accep_color);
        progressBar = (ColorArcProgressBar) findViewById(R.id.bar1);
        progressBar.setMaxValues(maxFlow);
        progressBar.setCurrentValues(progressValue);
        acceptText.setText(AppUtils.formatFileSize(acceptedFlow));
        sendText.setText(AppUtils.formatFileSize(sentFlow));
        // The send colour marks the side the arc value shows: received when acceptLeads is 0, sent
        // otherwise.
        if (acceptLeads == 0) {
            acceptColorView.setBackgroundColor(getResources().getColor(R.color.sendClor));
        } else {
            sendColorView.setBackgroundColor(getResources().getColor(R.color.sendClor));
        }
    }

    private void readIntentFlow() {
        Bundle bundle = getIntent().getExtras();
        // e.g. 300 received and 700 sent give a maximum of 1000, a value of 300 and acceptLeads 0;
        // equal values also take the received side.
        acceptedFlow = bundle.getInt("js");
        sentFlow = AppUtils.getFlow(this);
        maxFlow = acceptedFlow + sentFlow;
        if (acceptedFlow > sentFlow) {
            progressValue = sentFlow;
            acceptLeads = 1;
        } else {
            progressValue = acceptedFlow;
        }
        Log.i("flow_debug", maxFlow + ">>" + acceptedFlow);
    }

    private void initListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_display);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.save_flow);
        }
        MyApplication.getInstance().addActivity(this);
        readIntentFlow();
        initViews();
        initListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home goes through onBackPressed, the same as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
