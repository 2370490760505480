/*
 * Finds a peer's shared hotspot, joins it and sends the files in SelectedFileList.selectedFiles to
 * the receiving device found there. onCreate builds the views and the slot id arrays. initWifi
 * then registers a scan receiver and a Wi-Fi state receiver and starts scanning. ScanReceiver
 * passes results to handleScanResults, which picks the first SSID containing "SHARE" and hands it
 * to connectIfFound and connectToWifi. Once the network is joined, the state field set to 3 makes
 * WifiStateReceiver call connectToPeer, whose Melon_Callback shows the matching peer in one of
 * five random slots. Tapping that slot runs showConnectionException and sendFiles, and the
 * SendFile_Callback methods update the file list, count and traffic texts; onDestroy unregisters
 * receivers, cancels and stops the transfer, and restores the Wi-Fi state.
 */
package com.mivevik.wifi.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;
import com.selrilio.duoduo.p2pmanager.p2pinterface.Melon_Callback;
import com.selrilio.duoduo.p2pmanager.p2pinterface.SendFile_Callback;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FileTransferAdapter2;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.config.AppConfig;
import com.mivevik.wifi.hotspot.HotspotManager;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.model.EquipmentInfo;
import com.mivevik.wifi.model.InfoList;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.EventTracker;
import com.mivevik.wifi.utils.FileCopier;
import com.mivevik.wifi.utils.Logger;
import com.mivevik.wifi.utils.MainThreadToast;
import com.mivevik.wifi.utils.ToastUtils;
import com.mivevik.wifi.utils.WifiUtils;
import com.mivevik.wifi.view.CircleImageView;
import com.mivevik.wifi.view.RadarScanView;
import com.mmga.metroloading.MetroLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements View.OnClickListener for the five peer slots, and MoreClickListener for the per-file
 * menu opened from the transfer list.
 */
public class SendActivity extends BaseActivity implements View.OnClickListener, FileTransferAdapter2.MoreClickListener {

    private HotspotManager hotspotManager = null;

    private WifiStateReceiver wifiStateReceiver = null;

    private ScanReceiver scanReceiver = null;

    private String hotspotInfo = null;
    /**
     * Selects what WifiStateReceiver does on a broadcast. On ENABLED, 1 starts a scan, 2 calls
     * onNetworkChanged, and 3 schedules connectToPeer and unregisters the receiver. On DISABLED, 0
     * sets the hint text and unregisters.
     */
    private int state = 1;

    private Random random = new Random();
    /**
     * Stays true while no shared network has been picked. handleScanResults sets it false on a
     * match and keeps rescanning while it is true, and the fab's 20 s check uses it to decide
     * whether to report that nothing was found.
     */
    private boolean scanning = true;
    private List<ScanResult> scanResults;
    private WifiManager wifiManager;
    private TextView clickIconText;
    private TextView nameText;
    private TextView statusText;

    private CircleImageView ownIcon, peerIcon;
    private TextView ownNameText, peerNameText;

    /**
     * SSID of the last matched shared network, passed to onNetworkChanged when state is 2.
     */
    private String lastSsid = null;
    /**
     * Behaviour of the floating action button: 1 rescans, 2 reconnects to the peer, 3 hides the
     * peer slot and reconnects; other values do nothing.
     */
    private int actionMode = 0;

    private RadarScanView radarView;
    /**
     * Created by connectToPeer for discovery, or by sendFiles if still null; onDestroy cancels the
     * send and stops it.
     */
    private P2PManager p2pManager;
    private String localAlias;
    /**
     * Peer's alias without its trailing icon digit, set in Melon_Found and shown in the slot and
     * the transfer header.
     */
    private String peerAlias;
    /**
     * Head icon index parsed from the last character of the peer's alias; also stored in the
     * EquipmentInfo record after a file is sent.
     */
    private int peerIndex;
    private ListView fileListView;
    /**
     * Target of the current send, kept so onDestroy can cancel the transfer to it.
     */
    private P2PNeighbor selectedNeighbor;

    private View inView;
    private MetroLoadingView loadingView;

    private TextView countText;
    private TextView trafficText;
    private TextView continueText;
    private TextView cancelText;

    private ImageView sendIcon;
    private View sendView;
    /**
     * These three arrays are indexed together: entry i of each names the layout, icon and name
     * view of the same peer slot, filled by initIdArrays.
     */
    private int[] randomIds;
    private int[] iconIds;
    private int[] nameIds;

    private LinearLayout peerLayout;
    private TextView includeNameText;
    /**
     * 1-based number of the file being sent, shown as "(n/total)". It is raised when a progress
     * report arrives for a file at an index above 0.
     */
    private int sentCount = 1;

    private FloatingActionButton fab;

    private RelativeLayout actionSendLayout;
    private FileTransferAdapter2 fileAdapter;
    private boolean connected = false;
    private String targetSsid;
    private View connectionExceptionView;
    private List<ScanResult> filteredResults;
    private long transferredBytes;
    /**
     * Index of the last file whose size was added to the flow total; -1 until the first progress
     * report.
     */
    private int lastIndex = -1;
    private int selectedIndex = -1;
    private boolean started = true;
    /**
     * Peers accepted in Melon_Found; showConnectionException sends to entry 0.
     */
    private List<P2PNeighbor> neighbors = new ArrayList<>();
    private boolean sending = false;
    /**
     * Position that moveFileToEnd treats as the current file; it stays 0 in this class.
     */
    private int sendStartIndex = 0;
    private int progressLimit = 75;

    /**
     * Must run after initViews and initIdArrays, because the scan and state callbacks it sets off
     * reach views and the slot id arrays. The scan receiver is registered before the first scan
     * starts.
     */
    private void initWifi(SendActivity sendActivity) {
        hotspotManager = new HotspotManager(MyApplication.getInstance());
        // Records whether Wi-Fi was on at start, so onDestroy can switch it on again.
        MyApplication.enabled = hotspotManager.isWifiEnabled();
        //初始化并开启wifi扫描
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        registerScanReceiver(sendActivity);
        //监听wifi的变化
        registerWifiStateReceiver();
        //开始扫描
        startWifiScan();
    }

    /**
     * Reuses the existing receiver when one is kept, so the fab can register again after
     * connectIfFound cleared the field. A failed registration is printed and otherwise ignored.
     */
    private void registerScanReceiver(SendActivity sendActivity) {
        if (scanReceiver == null) {
            scanReceiver = new ScanReceiver(sendActivity);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); // 扫描结果
        try {
            registerReceiver(scanReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the selected files to one neighbour through P2PManager. The files are copied into an
     * array first, so the callbacks' size totals use that snapshot. OnSending, by contrast, looks
     * files up in the live list, which moveFileToEnd reorders. The target is stored so onDestroy
     * can cancel the send.
     */
    private void sendFiles(P2PNeighbor target) {
        selectedNeighbor = target;
        // sendFile takes an array of targets; only the one neighbour is passed.
        P2PNeighbor[] neighbors = {target};
        final P2PFileInfo[] info = new P2PFileInfo[SelectedFileList.selectedFiles.size()];
        for (int i = 0; i < SelectedFileList.selectedFiles.size(); i++) {
            info[i] = SelectedFileList.selectedFiles.get(i);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.file_sending));
        }
        // Reuses the manager made by connectToPeer when there is one, so the send goes through the
        // session that found the target.
        if(p2pManager == null){
            p2pManager = new P2PManager(this);
        }
        if (p2pManager != null) {
            p2pManager.sendFile(neighbors, info, new SendFile_Callback() {
                /**
                 * 所有文件发送完毕
                 */
                @Override
                public void AfterAllSending() {
                    MainThreadToast.showToast(getApplicationContext(), getString(R.string.file_send_complete));
                }

                /**
                 * 单个文件发送完毕
                 * @param target : 发送目标
                 */
                @Override
                public void AfterSending(P2PNeighbor target) {
                    MainThreadToast.showToast(getApplicationContext(), getString(R.string.file_send_complete));
                    // Total size of every file in the snapshot. For example, files of 1, 2 and 4
                    // MB show 7 MB as traffic.
                    long size = 0;
                    for (int i = 0; i < info.length; i++) {
                        size += info[i].size;
                    }
                    trafficText.setText(AppUtils.formatFileSize(size));
                    // Records the peer with its icon index, alias and the current date. The record
                    // is added only when the list holds no equal entry, and then the whole list is
                    // saved as JSON.
                    EquipmentInfo equipmentInfo = new EquipmentInfo(peerIndex, peerAlias, AppUtils.getCurrentDate());
                    if (!InfoList.lists.contains(equipmentInfo)) {
                        InfoList.lists.add(equipmentInfo);
                    }
                    AppUtils.saveInfoAsJson(SendActivity.this, InfoList.lists);
                    final LinearLayout ll = (LinearLayout) findViewById(R.id.activity_accept_send_bottom_ll);
                    // The event is tracked and the bar shown only while the bottom bar is still
                    // hidden, so later completions do neither.
                    if (ll.getVisibility() == View.GONE) {
                        EventTracker.trackEvent(SendActivity.this, "I want to send", "Send complete");
                        ll.setVisibility(View.VISIBLE);
                    }
                }

                /**
                 * 发送取消
                 * @param reason : 取消原因
                 * @param target : 发送目标
                 */
                @Override
                public void AbortSending(int reason, P2PNeighbor target) {
                    String format = getString(R.string.send_abort_self);
                    String toast = "";
                    switch (reason) {
                        // Only REASON_RECEIVER_CANCELLED fills in the message with the peer alias.
                        // For any other reason the toast text stays empty.
                        case REASON_RECEIVER_CANCELLED:
                            toast = String.format(format, target.alias);
                            break;
                    }
                    MainThreadToast.showToast(getApplicationContext(), toast);
                }

                /**
                 * 开始发送
                 */
                @Override
                public void BeforeSending() {
                    // OnSending calls notifyDataSetChanged on this adapter, so BeforeSending has
                    // to run before any progress report.
                    fileAdapter = new FileTransferAdapter2(SendActivity.this);
                    fileAdapter.setOnMoreClickListener(SendActivity.this);
                    fileListView.setAdapter(fileAdapter);
                }

                /**
                 * 发送中
                 * @param info : 发送文件的信息
                 * @param target : 发送目标
                 */
                @Override
                public void OnSending(P2PFileInfo info, P2PNeighbor target) {
                    loadingView.b();
                    sendView.setVisibility(View.GONE);
                    inView.setVisibility(View.VISIBLE);
                    actionSendLayout.setVisibility(View.GONE);
                    // For example, the second of three files shows "(2/3)".
                    countText.setText("(" + sentCount + "/" + SelectedFileList.selectedFiles.size() + ")");
                    int sendIndex = -1;
                    // A report for a file not found in the live list, for instance after the list
                    // was cleared, is ignored.
                    if (SelectedFileList.selectedFiles.contains(info)) {
                        sendIndex = SelectedFileList.selectedFiles.indexOf(info);
                    }
                    if (sendIndex != -1) {
                        P2PFileInfo fileInfo = SelectedFileList.selectedFiles.get(sendIndex);
                        // Bytes sent so far for this file: percent 40 of a 2,000,000-byte file
                        // gives 800,000.
                        transferredBytes = (info.percent * fileInfo.size) / 100;
                        trafficText.setText(AppUtils.formatFileSize(transferredBytes));
                        // moveFileToEnd keeps the current file at index 0, so a report for any
                        // index above 0 means the next file has started. That file is then counted.
                        if (sendIndex > 0) {
                            sentCount++;
                            countText.setText("(" + sentCount + "/" + SelectedFileList.selectedFiles.size() + ")");
                        }
                        // Each file's size is added to the flow total at its first report: the
                        // first file's when nothing was reported yet, a later one's as it starts.
                        if (sendIndex > 0 || lastIndex == -1) {
                            lastIndex = sendIndex;
                            AppUtils.addFlow(SendActivity.this, (int) info.size);
                        }
                        // Stores the progress on the list entry the adapter shows, before the list
                        // is reordered.
                        fileInfo.percent = info.percent;
                        // Rotates the finished head file to the end when the next one starts. For
                        // example, [A, B, C] with a report for B becomes [B, C, A], so the current
                        // file sits at index 0.
                        moveFileToEnd(sendIndex);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Logs whether joining the shared network succeeded; callers ignore the returned value.
     */
    public boolean logResult(boolean isSuccess) {
        boolean result = false;
        if (isSuccess) {
            Log.i("SendActivity", ">>>成功<<<");
        } else {
            Log.i("SendActivity", ">>>连接失败<<<");
        }
        return result;
    }

    /**
     * Runs when a peer slot is tapped. It shows the send view and starts sending to the first
     * accepted neighbour. After 20 s, if loadingView.c() returns true and the activity is not
     * finishing, it opens a dialog that cannot be cancelled.
     */
    public void showConnectionException() {
        sendView.setVisibility(View.VISIBLE);
        loadingView.a();
        // neighbors.get(0) needs at least one entry; the tapped slot is made visible only by
        // addPeerView, after Melon_Found has added a neighbour.
        sendFiles(neighbors.get(0));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingView.c()) {
                    LayoutInflater factory = getLayoutInflater();
                    connectionExceptionView = factory.inflate(R.layout.include_connection_exception, null);
                    if (!isFinishing()) {
                        final android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(SendActivity.this)
                                .setView(connectionExceptionView).show();
                        dlg.setCancelable(false);
                        TextView tvReconnection = (TextView) connectionExceptionView.findViewById(R.id.textView);
                        tvReconnection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog's text restarts the app: it toggles the access point,
                                // sets an RTC alarm to open MainActivity 600 ms later, and kills
                                // the process.
                                hotspotManager.toggleApState();
                                Intent intent = new Intent(SendActivity.this, MainActivity.class);
                                PendingIntent restartIntent = PendingIntent.getActivity(
                                        SendActivity.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 600, restartIntent);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                dlg.dismiss();
                                System.exit(0);
                            }
                        });
                    }
                }
            }
        }, 20000);
    }

    /**
     * Reacts to Wi-Fi on/off broadcasts according to the shared state field.
     * WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state at once. That
     * is how state 3, set in connectToWifi, leads to connectToPeer when Wi-Fi is already on.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        // State 2 is set when Wi-Fi was switched on during connectIfFound.
                        if (state == 2) {
                            onNetworkChanged(lastSsid);
                        } else if (state == 1) {
                            wifiManager.startScan();
                        }else if (state == 3){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // connectToPeer runs 500 ms later and keeps retrying every 2 s
                                    // until an IP address is assigned.
                                    connectToPeer();
                                }
                            }, 500);
                            // Unregistering here stops later state changes from starting discovery
                            // again. onDestroy wraps its own unregister in try, which covers the
                            // receiver already being gone.
                            unregisterReceiver(WifiStateReceiver.this);
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (state == 0) {
                            clickIconText.setText(R.string.set_wifi);
                            unregisterReceiver(WifiStateReceiver.this);
                        }
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }
            }
        }
    }

    public void onNetworkChanged(String currentSsid) {
    }

    /**
     * 扫描结果的处理
     */
    private void handleScanResults(List<ScanResult> scanResults, ScanReceiver scanReceiver) {
        filteredResults = new ArrayList<>();
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                if (scanResults.get(i) != null && isShareNetwork(scanResults.get(i))) {
                    filteredResults.add(scanResults.get(i));
                    ScanResult scanResult = filteredResults.get(0);
                    scanning = false;
                    lastSsid = scanResult.SSID;
                    connectIfFound(scanResult.SSID, filteredResults, AppConfig.key, scanReceiver);
                    return;
                }
            }
            if (scanning) {
                startWifiScan();
            }
        }
    }

    /**
     * 扫描获取的wifi是否是共享的网络
     */
    private boolean isShareNetwork(ScanResult scanResult) {
        boolean equals = false;
        if (scanResult.SSID.contains("SHARE")) {
            equals = true;
        }
        return equals;
    }

    /**
     * Joins the chosen network only when the SSID and key are non-empty, the SSID is in the
     * results and Wi-Fi is on. If Wi-Fi is off, it only switches Wi-Fi on under state 2. The
     * failure branches set scanning back to true but start no scan themselves.
     */
    public void connectIfFound(String targetSsid, List<ScanResult> scanResults, String key, ScanReceiver scanReceiver) {
        if (targetSsid == null || key.equals("")) {
            logResult(false);
            scanning = true;
        } else {
            if (!containsSsid(targetSsid, scanResults)) {
                logResult(false);
                scanning = true;
            } else {
                if (!hotspotManager.isWifiEnabled()) {
                    // State 2 is set before switching Wi-Fi on, so the resulting ENABLED broadcast
                    // goes to onNetworkChanged.
                    state = 2;
                    hotspotManager.enableWifi();
                } else {
                    String currentSsid = WifiUtils.getSsid(this);
                    if (currentSsid.equals("")
                            && currentSsid.contains("unknown")) {
                        scanning = true;
                    } else {
                        // The scan receiver is unregistered and the field nulled before joining,
                        // so further scan results do not restart this path; the fab's rescan
                        // registers a new one.
                        if (scanReceiver != null) {
                            unregisterReceiver(scanReceiver);
                            this.scanReceiver = null;
                        }
                        connectToWifi(targetSsid, key);
                    }
                }
            }
        }
    }

    /**
     * add and enable wifi : return true if the network was enabled
     */
    private boolean addAndEnableNetwork(WifiConfiguration conf) {
        int netId = wifiManager.addNetwork(conf);
        if (netId < 0) {
            return false;
        } else {
            return wifiManager.enableNetwork(netId, true);
        }
    }

    /**
     * Exact, case-sensitive comparison that stops at the first match; an empty list gives false.
     */
    private boolean containsSsid(String targetSsid, List<ScanResult> scanResults) {
        boolean flag = false;
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(targetSsid)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Acts only when index i is past sendStartIndex. It appends the head entry and then removes it
     * from the front, so the list length stays the same. An index at or below the start, or an
     * empty list, leaves the order as it is.
     */
    private void moveFileToEnd(int i) {
        if (SelectedFileList.selectedFiles.size() == 0) {
            return;
        }
        if (i > sendStartIndex) {
            SelectedFileList.selectedFiles.add(SelectedFileList.selectedFiles.get(sendStartIndex));
            SelectedFileList.selectedFiles.remove(sendStartIndex);
        }
    }

    /**
     * connect to the target peer
     */
    private void connectToPeer() {
        p2pManager = new P2PManager(this);
        P2PNeighbor myself = new P2PNeighbor();
        myself.alias = localAlias;
        myself.icon = AppUtils.getSavedIcon(this);
        String ipAddress = WifiUtils.getIpAddress(getApplicationContext());
        if (ipAddress.contains("0.0.0.0")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectToPeer();
                }
            }, 2000);
        } else {
            myself.ip = ipAddress;
            p2pManager.start(myself, new Melon_Callback() {
                @Override
                public void Melon_Found(final P2PNeighbor neighbor) {
                    if (neighbor != null && neighbor.alias != null && neighbor.alias.length() > 0) {
                        // Drops the trailing icon digit: "Tom3" gives the alias "Tom", and
                        // parseIconIndex on the full alias gives 3.
                        peerAlias = neighbor.alias.substring(0, neighbor.alias.length() - 1);
                        // Accepts only a neighbour not yet listed whose alias appears in the
                        // joined SSID; targetSsid is set in connectToWifi before discovery starts.
                        if (!neighbors.contains(neighbor) && targetSsid.contains(peerAlias)) {
                            int iconIndex = parseIconIndex(neighbor.alias);
                            if (iconIndex < 0) {
                                return;
                            }
                            neighbors.add(neighbor);
                            peerIndex = iconIndex;
                            ownIcon.setImageResource(MyApplication.getInstance().getHeadIcons()[AppUtils.getSavedIcon(SendActivity.this)]);
                            peerIcon.setImageResource(MyApplication.getInstance().getHeadIcons()[peerIndex]);
                            ownNameText.setText(AppUtils.getSavedName(SendActivity.this));
                            peerNameText.setText(peerAlias);
                            addPeerView();
                            statusText.setText(R.string.start_successful);
                        }
                    }
                }

                @Override
                public void Melon_Removed(P2PNeighbor neighbor) {
                    if (neighbor != null) {
                        neighbors.remove(neighbor);
                        if (peerLayout != null) {
                            peerLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the icon index from the alias's last character, accepting only 0–9 below the number of
     * head icons. "Ann7" gives 7 when there are at least 8 icons, and -1 otherwise. A non-digit
     * ending also gives -1. Callers ensure the alias is non-empty.
     */
    private int parseIconIndex(String alias) {
        char last = alias.charAt(alias.length() - 1);
        if (last < '0' || last > '9') {
            return -1;
        }
        int index = last - '0';
        return index < MyApplication.getInstance().getHeadIcons().length ? index : -1;
    }

    /**
     * Picks one of the five slots at random, since nextInt(5) gives 0–4. It uses that index in all
     * three id arrays, so the layout, icon and name belong together. The slot becomes the tappable
     * peerLayout that starts sending.
     */
    public void addPeerView() {
        int index = random.nextInt(5);
        peerLayout = (LinearLayout) findViewById(randomIds[index]);
        peerLayout.setOnClickListener(this);
        peerLayout.setVisibility(View.VISIBLE);
        ImageView headImageView = (ImageView) findViewById(iconIds[index]);
        includeNameText = (TextView) findViewById(nameIds[index]);
        includeNameText.setText(peerAlias);
        headImageView.setImageResource(MyApplication.getInstance().getHeadIcons()[peerIndex]);
    }

    /**
     * 处理wifi热点的扫描结果
     */
    class ScanReceiver extends BroadcastReceiver {
        ScanReceiver(SendActivity sendActivity) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                    && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equalsIgnoreCase(intent.getAction())) {
                //wifi已成功扫描到可用wifi。
                scanResults = wifiManager.getScanResults();
                handleScanResults(scanResults, this);
            }
        }
    }

    /**
     * With Wi-Fi on, it stores the local IP address in hotspotInfo and starts a scan. With Wi-Fi
     * off, it sets state 1 and enables Wi-Fi, so WifiStateReceiver starts the scan on the ENABLED
     * broadcast.
     */
    private void startWifiScan() {
        // 判断wifi的开关打开了没有
        if (WifiUtils.isWifiEnabled(this)) {
            try {
                hotspotInfo = HotspotManager.getLocalIpAddress();
            } catch (Exception e) {
                Logger.error("scanlog", "error :" + e);
            }
            wifiManager.startScan();
        } else {
            state = 1;
            hotspotManager.enableWifi();
        }
    }

    /**
     * Removes any saved configuration for the SSID, then adds and enables a new one on a
     * background thread. On failure the UI thread hides the peer slot, sets actionMode 1 so the
     * fab rescans, and shows the fab and a toast.
     */
    private void connectToWifi(final String targetSsid, final String key) {
        removeWifiConfig(targetSsid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiConfiguration wifiConfig = HotspotManager.createOpenConfig(targetSsid, key);
                connected = addAndEnableNetwork(wifiConfig);
                if (!connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (peerLayout != null) {
                                peerLayout.setVisibility(View.GONE);
                            }
                            peerLayout = null;
                            actionMode = 1;
                            fab.setVisibility(View.VISIBLE);
                            ToastUtils.showToast(SendActivity.this, getResources().getString(R.string.not_found));
                        }
                    });
                } else {
                    // state and targetSsid are set before the receiver is registered, because its
                    // first ENABLED delivery reads both on the way to connectToPeer and
                    // Melon_Found.
                    state = 3;
                    SendActivity.this.targetSsid = targetSsid;
                    registerWifiStateReceiver();
                }
            }
        }).start();
    }

    public void removeWifiConfig(String ssid) {
        // Saved configurations store the SSID wrapped in double quotes, so the name is quoted
        // before the case-insensitive comparison.
        String quotedSsid = "\"" + ssid + "\"";
        List<WifiConfiguration> listOfConf = wifiManager.getConfiguredNetworks();
        if (listOfConf != null) {
            for (final WifiConfiguration existingConfig : listOfConf) {
                if (existingConfig.SSID != null && existingConfig.SSID.equalsIgnoreCase(quotedSsid)) {
                    wifiManager.disableNetwork(existingConfig.networkId);
                    wifiManager.removeNetwork(existingConfig.networkId);
                }
            }
            // saveConfiguration persists the removals; it runs only when the configured list could
            // be read.
            wifiManager.saveConfiguration();
        }
    }

    private void initIdArrays() {
        // The saved icon index is appended to the saved name, so "Ann" with icon 2 becomes "Ann2",
        // the form Melon_Found and parseIconIndex take apart.
        localAlias = AppUtils.getSavedName(this) + AppUtils.getSavedIcon(this);
        randomIds = new int[]{R.id.include_random_1, R.id.include_random_2, R.id.include_random_3,
                R.id.include_random_4, R.id.include_random_5};
        iconIds = new int[]{R.id.include_icon_1, R.id.include_icon_2, R.id.include_icon_3,
                R.id.include_icon_4, R.id.include_icon_5};
        nameIds = new int[]{R.id.include_name_1, R.id.include_name_2, R.id.include_name_3,
                R.id.include_name_4, R.id.include_name_5};
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        sendView = findViewById(R.id.activity_send_view);
        loadingView = (MetroLoadingView) findViewById(R.id.loading);
        clickIconText = (TextView) findViewById(R.id.activity_send_click_icon);
        nameText = (TextView) findViewById(R.id.activity_send_name);
        radarView = (RadarScanView) findViewById(R.id.activity_send_rsv);
        cancelText = (TextView) findViewById(R.id.activity_accept_cancel);
        continueText = (TextView) findViewById(R.id.activity_accept_Continue);
        continueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.ratingPending = true;
                SelectedFileList.selectedFiles.clear();
                startActivity(new Intent(SendActivity.this, MainActivity.class));
                finish();
            }
        });
        inView = findViewById(R.id.activity_send_in);
        inView.setVisibility(View.GONE);
        ownNameText = (TextView) findViewById(R.id.include_name_i_2);
        peerNameText = (TextView) findViewById(R.id.include_name_he_2);
        ownIcon = (CircleImageView) findViewById(R.id.include_icon_i_1);
        peerIcon = (CircleImageView) findViewById(R.id.include_icon_he_1);
        fileListView = (ListView) findViewById(R.id.activity_accept_send);
        actionSendLayout = (RelativeLayout) findViewById(R.id.action_send_rl);
        statusText = (TextView) findViewById(R.id.activity_send_click_ts);
        countText = (TextView) findViewById(R.id.activity_accept_count);
        trafficText = (TextView) findViewById(R.id.activity_accept_traffic);
        sendIcon = (ImageView) findViewById(R.id.activity_send_icon);
        sendIcon.setImageResource(MyApplication.getInstance().getHeadIcons()[AppUtils.getSavedIcon(SendActivity.this)]);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.ratingPending = true;
                SelectedFileList.selectedFiles.clear();
                startActivity(new Intent(SendActivity.this, MainActivity.class));
                finish();
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.activity_file_fab);
        fab.setVisibility(View.GONE);
        // What the button does depends on actionMode, which connectToWifi sets to 1 when joining
        // fails.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (actionMode) {
                    case 1:
                        // Registers the scan receiver again if connectIfFound removed it, rescans
                        // and hides the button. After 20 s, if no shared network was picked, it
                        // reports not found and shows the button again.
                        if (scanReceiver == null) {
                            registerScanReceiver(SendActivity.this);
                        }
                        startWifiScan();
                        fab.setVisibility(View.GONE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (scanning) {
                                    Log.v("SendActivity", "1");
                                    actionMode = 1;
                                    ToastUtils.showToast(
                                            SendActivity.this,
                                            getResources().getString(R.string.vot_found));
                                    fab.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 20 * 1000); // 等待20S
                        break;

                    case 2:
                        connectToPeer();
                        fab.setVisibility(View.GONE);
                        break;
                    case 3:
                        if (peerLayout != null) {
                            peerLayout.setVisibility(View.GONE);
                        }
                        peerLayout = null;
                        fab.setVisibility(View.GONE);
                        connectToPeer();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Each call registers the receiver object for the Wi-Fi state action. Because the broadcast is
     * sticky, the receiver acts on the present state right away, not only on later changes.
     */
    private void registerWifiStateReceiver() {
        if (wifiStateReceiver == null) {
            wifiStateReceiver = new WifiStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // the wi-fi state can be ENABLING, ENABLED, DISABLING, DISABLED, or UNKNOWN.
        registerReceiver(wifiStateReceiver, intentFilter);
    }

    /**
     * Opens a list dialog for the file at this position: item 0 copies its path through
     * FileCopier, and item 1 shows the path in a second dialog. A position at or past the end of
     * the list, as after the list is cleared, is ignored.
     */
    @Override
    public void onMoreClick(final int position) {
        final String[] items = getResources().getStringArray(R.array.items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setItems(items, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (SelectedFileList.selectedFiles.size() <= position) {
                    return;
                }
                if (which == 0) {
                    FileCopier.copy(SendActivity.this, SelectedFileList.selectedFiles.get(position).path);
                }
                if (1 == which) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SendActivity.this);
                    builder.create();
                    builder.setTitle("" + items[which])
                            .setMessage(getString(R.string.directory_file) + SelectedFileList.selectedFiles.get(position).path)
                            .setPositiveButton(R.string.determine, new AlertDialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(true).show();
                }

            }
        }).setCancelable(true).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_random_1:
            case R.id.include_random_2:
            case R.id.include_random_3:
            case R.id.include_random_4:
            case R.id.include_random_5:
                showConnectionException();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SelectedFileList.selectedFiles.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("tracer", "SendActivity>>onCreate");
        setContentView(R.layout.activity_send);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sends);
        }
        initViews();
        initIdArrays();
        initWifi(SendActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiStateReceiver != null || scanReceiver != null) {
            try {
                // The state receiver may be null or already unregistered by itself, so a failure
                // here is ignored.
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
            if (scanReceiver != null) {
                unregisterReceiver(scanReceiver);
            }
        }
        if (p2pManager != null) {
            if(selectedNeighbor!=null){
                p2pManager.cancelSend(selectedNeighbor);
            }
            p2pManager.stop();
        }
        for (int i = 0; i < SelectedFileList.selectedFiles.size(); i++) {
            SelectedFileList.selectedFiles.get(i).percent = 0;
        }
        // Restores the Wi-Fi state recorded in initWifi.
        if (MyApplication.enabled) {
            hotspotManager.enableWifi();
        } else {
            hotspotManager.disableWifi();
        }
        SelectedFileList.selectedFiles.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            SelectedFileList.selectedFiles.clear();
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SelectedFileList.selectedFiles.clear();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
