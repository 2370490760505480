/*
 * Runs the receive screen. It starts a Wi-Fi hotspot and a P2P manager that announces this device,
 * then accepts incoming file offers. QueryReceiving acknowledges an offer, merges the offered
 * files into the static SelectedFileList.selectedFiles and sets up the peer header and list
 * adapter. OnReceiving then updates progress, traffic and the file count and reorders that list,
 * and AfterReceiving records the sender in InfoList and saves it. The file action dialog edits the
 * same shared list and adapter. onDestroy stops the hotspot and manager, turns Wi-Fi back on if it
 * was on before, and clears the list.
 */
package com.mivevik.wifi.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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
import com.selrilio.duoduo.p2pmanager.p2pinterface.ReceiveFile_Callback;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FileTransferAdapter;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.hotspot.HotspotManager;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.model.EquipmentInfo;
import com.mivevik.wifi.model.InfoList;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.EventTracker;
import com.mivevik.wifi.utils.FileCopier;
import com.mivevik.wifi.utils.MainThreadToast;
import com.mivevik.wifi.utils.ToastUtils;
import com.mivevik.wifi.view.CircleImageView;
import com.mivevik.wifi.view.RippleOutLayout;
import com.mmga.metroloading.MetroLoadingView;

import java.util.Random;

public class AcceptActivity extends BaseActivity implements FileTransferAdapter.OnMoreClickListener, HotspotManager.ApStateListener {

    private int pendingIndex = -1;
    /**
     * Bytes received of the file in the latest progress callback, computed from its percent and
     * listed size.
     */
    private long receivedBytes;

    /**
     * Replaced by a new instance on every startHotspot call, including the retry button, so
     * stopHotspot and onDestroy act only on the latest one.
     */
    public HotspotManager hotspotManager = null;

    private ImageView iconView;
    private RelativeLayout receiveLayout;
    private TextView nameText;
    private TextView myNameText;
    private TextView peerNameText;
    private TextView networkText;
    private TextView hintText;
    private TextView trafficText;
    private TextView cancelText;

    private CircleImageView myIconView;
    private CircleImageView peerIconView;

    private View sendView;
    private View acceptPanel;
    private View exceptionView;

    private RippleOutLayout rippleLayout;

    private MetroLoadingView loadingView;
    private ListView fileList;
    private TextView countText;

    private FileTransferAdapter fileAdapter;
    private P2PManager p2pManager;

    private FloatingActionButton fab;

    /**
     * Used only to build the fallback SSID.
     */
    private Random random = new Random();

    /**
     * Sender's head icon index, parsed from the last digit of its alias; it starts at 1 and keeps
     * its last value when an alias has no usable digit.
     */
    private int peerId = 1;
    /**
     * Sender name with the icon digit stripped; it is written to the history in AfterReceiving.
     */
    private String peerAlias;
    /**
     * True until the first progress update for a listed file swaps the waiting views for the
     * transfer panel; it is set back to true on each new offer.
     */
    private boolean firstFilePending = true;
    /**
     * Numerator of the "(n/total)" label; it starts at 1 and only grows in OnReceiving.
     */
    private int fileCounter = 1;
    /**
     * Slot that moveFileToFront moves a received file to; it stays 0 in this class.
     */
    private int pinnedIndex = 0;

    private void initViews() {
        sendView = findViewById(R.id.activity_send_view);
        loadingView = (MetroLoadingView) findViewById(R.id.loading);
        nameText = (TextView) findViewById(R.id.activity_accept_name);
        hintText = (TextView) findViewById(R.id.activity_accept_hint);
        networkText = (TextView) findViewById(R.id.activity_accept_network);
        iconView = (ImageView) findViewById(R.id.activity_accept_icon);
        // The saved icon index selects this device's own head icon from the application's icon
        // array.
        iconView.setImageResource(MyApplication.getInstance().getHeadIcons()[AppUtils.getSavedIcon(this)]);

        acceptPanel = findViewById(R.id.activity_accent_in);
        myNameText = (TextView) findViewById(R.id.include_name_i_2);
        peerNameText = (TextView) findViewById(R.id.include_name_he_2);

        myIconView = (CircleImageView) findViewById(R.id.include_icon_i_1);
        peerIconView = (CircleImageView) findViewById(R.id.include_icon_he_1);

        fileList = (ListView) findViewById(R.id.activity_accept_send);

        receiveLayout = (RelativeLayout) findViewById(R.id.activity_receive_layout);
        cancelText = (TextView) findViewById(R.id.activity_accept_cancel);

        countText = (TextView) findViewById(R.id.accept_send_files);

        trafficText = (TextView) findViewById(R.id.activity_accept_traffic);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static MainActivity.ratingPending flag and empties the shared
                // selection, so the next screen starts without these files, then leaves.
                MainActivity.ratingPending = true;
                SelectedFileList.selectedFiles.clear();
                Intent intent = new Intent(AcceptActivity.this, MainActivity.class);
                startActivity(intent);
                AcceptActivity.this.finish();
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.activity_file_fab);
        // Stays hidden until startHotspotAndShow fails to start the hotspot.
        fab.setVisibility(View.GONE);
        //重新开启热点
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides itself before retrying, so it shows again only if the retry fails too.
                fab.setVisibility(View.GONE);
                startHotspot();
            }
        });
    }

    private void startP2P() {
        // Only one manager may listen: the one held before is stopped first.
        if (p2pManager != null) {
            p2pManager.stop();
        }
        p2pManager = new P2PManager(getApplicationContext());
        P2PNeighbor me = new P2PNeighbor();
        // The alias is the saved name followed by the saved icon index, e.g. "Ann" with icon 3
        // gives "Ann3"; the receiving side parses that last digit back into an icon.
        me.alias = AppUtils.getSavedName(AcceptActivity.this) + AppUtils.getSavedIcon(AcceptActivity.this);
        String ip = null;
        // If the address lookup fails, the error is logged, ip stays null, and the manager still
        // starts.
        try {
            ip = HotspotManager.getLocalIpAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        me.ip = ip;
        // Found and removed events are ignored; this screen reacts only to the receive callbacks.
        p2pManager.start(me, new Melon_Callback() {

            @Override
            public void Melon_Found(P2PNeighbor neighbor) {
            }

            @Override
            public void Melon_Removed(P2PNeighbor neighbor) {
            }
        });

        p2pManager.receiveFile(new ReceiveFile_Callback() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void AbortReceiving(int infoMode, String machineip) {
                // This toast shows for every abort mode. Only MODE_SENDER_CANCELLED also shows the
                // exit message and finishes the activity.
                MainThreadToast.showToast(getApplicationContext(), "" + getResources().getString(R.string.accept_complete));
                switch (infoMode) {
                    case MODE_SENDER_CANCELLED:
                        // machineip is inserted into the exit string before the activity closes.
                        MainThreadToast.showToast(getApplicationContext(), String.format(getResources().getString(R.string.exit), machineip));
                        AcceptActivity.this.finish();
                        break;
                }
            }

            @Override
            public void AfterReceiving() {
                // Sums the sizes of all listed files, so the traffic label shows the whole batch,
                // e.g. files of 1000 and 500 bytes show 1500 bytes formatted.
                long lenth = 0;
                for (int i = 0; i < SelectedFileList.selectedFiles.size(); i++) {
                    lenth += SelectedFileList.selectedFiles.get(i).size;
                }
                trafficText.setText(AppUtils.formatFileSize(lenth));

                EquipmentInfo equipmentInfo = new EquipmentInfo(peerId, peerAlias, AppUtils.getCurrentDate());
                // contains uses EquipmentInfo.equals to skip a repeat entry; the list is saved
                // even when nothing was added.
                if (!InfoList.lists.contains(equipmentInfo)) {
                    InfoList.lists.add(equipmentInfo);
                }
                AppUtils.saveInfoAsJson(AcceptActivity.this, InfoList.lists);
                MainThreadToast.showToast(getApplicationContext(), getResources().getString(R.string.accept_complete));
                LinearLayout lin = (LinearLayout) findViewById(R.id.activity_accept_accept_bottom_ll);
                // The bottom bar then stays visible, so the bar and the tracked event appear only
                // on the first completion in this activity.
                if (lin.getVisibility() == View.GONE) {
                    lin.setVisibility(View.VISIBLE);
                    EventTracker.trackEvent(AcceptActivity.this, "I want to receive", "Receive complete");
                }
            }

            @Override
            public void BeforeReceiving(P2PNeighbor from, P2PFileInfo[] files) {
            }

            @Override
            public void OnReceiving(P2PFileInfo fileInfo) {
                int index = -1;
                // The lookup uses P2PFileInfo.equals, and progress for a file that is not in the
                // list is ignored.
                if (SelectedFileList.selectedFiles.contains(fileInfo)) {
                    index = SelectedFileList.selectedFiles.indexOf(fileInfo);
                }
                if (index != -1) {
                    if (firstFilePending) {
                        firstFilePending = false;
                        loadingView.b();
                        sendView.setVisibility(View.GONE);
                        acceptPanel.setVisibility(View.VISIBLE);
                        rippleLayout.setVisibility(View.GONE);
                    }
                    P2PFileInfo file = SelectedFileList.selectedFiles.get(index);
                    // e.g. 40 percent of a 5000-byte file gives 2000 bytes.
                    receivedBytes = fileInfo.percent * file.size / 100;
                    trafficText.setText(AppUtils.formatFileSize(receivedBytes));
                    // Grows on each update whose file is not at index 0 and stops at the list
                    // size, e.g. with 3 files it goes 1, 2, 3 and then stays.
                    if (index > 0 && fileCounter != SelectedFileList.selectedFiles.size()) {
                        fileCounter++;
                        countText.setText("(" + fileCounter + "/" + SelectedFileList.selectedFiles.size() + ")");
                    }
                    // The percent is stored on the listed entry, and the list is reordered before
                    // notifyDataSetChanged so the redraw shows both changes.
                    file.percent = fileInfo.percent;
                    moveFileToFront(index);
                    fileAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean QueryReceiving(P2PNeighbor from, P2PFileInfo[] files) {
                // Offers with a null sender get no reply and no UI change; false is returned
                // either way, and the offer is accepted through ackReceive.
                if (from != null) {
                    p2pManager.ackReceive();
                    sendView.setVisibility(View.VISIBLE);
                    loadingView.a();

                    //20秒后仍在加载则提示连接异常，可重启应用
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked after 20000 ms; if loadingView.c() is true, a non-cancelable
                            // dialog appears whose only way out is its text button.
                            if (loadingView.c()) {
                                loadingView.b();

                                LayoutInflater inflater = getLayoutInflater();
                                exceptionView = inflater.inflate(R.layout.include_connection_exception, null);
                                // No dialog is shown for an activity that is already finishing.
                                if (!isFinishing()) {
                                    final AlertDialog dialog = new AlertDialog.Builder(AcceptActivity.this).setView(exceptionView).show();
                                    dialog.setCancelable(false);
                                    TextView back = (TextView) exceptionView.findViewById(R.id.textView);
                                    back.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AcceptActivity.this, MainActivity.class);
                                            // The alarm is registered before killProcess ends this
                                            // process, so MainActivity launches again about 600 ms
                                            // later.
                                            PendingIntent restartIntent = PendingIntent.getActivity(AcceptActivity.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 600, restartIntent);
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            dialog.dismiss();
                                            System.exit(0);
                                        }
                                    });
                                }
                            }
                        }
                    }, 20000);

                    // The header, adapter and firstFilePending are set inside the loop, so they
                    // are redone for each file with the same result.
                    for (P2PFileInfo file : files) {
                        if (!SelectedFileList.selectedFiles.contains(file)) {
                            SelectedFileList.selectedFiles.add(file);
                        }
                        String alias = from.alias != null ? from.alias : "";
                        // e.g. "Ann3" gives icon 3 and alias "Ann"; "Bob" gives -1, so the whole
                        // alias is kept and peerId does not change, and the same happens for a
                        // digit at or past the icon count.
                        int icon = alias.isEmpty() ? -1 : Character.digit(alias.charAt(alias.length() - 1), 10);
                        if (icon >= 0 && icon < MyApplication.getInstance().getHeadIcons().length) {
                            peerAlias = alias.substring(0, alias.length() - 1);
                            peerId = icon;
                        } else {
                            peerAlias = alias;
                        }
                        myIconView.setImageResource(MyApplication.getInstance().getHeadIcons()[AppUtils.getSavedIcon(AcceptActivity.this)]);
                        peerIconView.setImageResource(MyApplication.getInstance().getHeadIcons()[peerId]);
                        myNameText.setText(AppUtils.getSavedName(AcceptActivity.this));
                        peerNameText.setText(peerAlias);
                        // A fresh adapter replaces any earlier one, and this activity receives its
                        // more clicks.
                        fileAdapter = new FileTransferAdapter(AcceptActivity.this);
                        fileAdapter.setListener(AcceptActivity.this);
                        fileList.setAdapter(fileAdapter);
                        firstFilePending = true;
                    }

                    // e.g. a first offer of three files shows "(1/3)".
                    countText.setText("(" + fileCounter + "/" + SelectedFileList.selectedFiles.size() + ")");
                }
                return false;
            }

        });
    }

    //开启热点
    private void startHotspot() {
        hintText.setText(R.string.start_hot_hint);
        hotspotManager = new HotspotManager(MyApplication.getInstance());
        // Records whether Wi-Fi was on before the hotspot starts, so onDestroy can turn it back
        // on.
        MyApplication.enabled = hotspotManager.isWifiEnabled();
        hotspotManager.setStateListener(AcceptActivity.this);
        startHotspotAndShow();
    }

    //把已接收到的文件向列表前移动
    private void moveFileToFront(int index) {
        if (SelectedFileList.selectedFiles.size() == 0) {
            return;
        }
        // The received file moves to pinnedIndex. For example [A,B,C] with index 2 gives [C,A,B].
        // Index 0 leaves the list unchanged.
        if (index > pinnedIndex) {
            SelectedFileList.selectedFiles.add(pinnedIndex, SelectedFileList.selectedFiles.remove(index));
        }
    }

    private void startHotspotAndShow() {
        String ssidName = AppUtils.getWifiName(this);
        if (ssidName.equals("")) {
            // Fallback name when there is no saved Wi-Fi name: two numbers from 0 to 99 and one
            // from -1 to 7, e.g. 42, 7 and 3 give "SHARE_4273".
            ssidName = "SHARE_" + random.nextInt(100) + random.nextInt(100) + (random.nextInt(9) - 1);
        }
        hotspotManager.setSsid(ssidName);
        // P2P starts only after the hotspot starts; on failure the retry button and a toast appear
        // instead.
        if (!hotspotManager.startHotspot()) {
            fab.setVisibility(View.VISIBLE);
            hintText.setText(R.string.start_hot_hint);
            ToastUtils.showToast(AcceptActivity.this, "" + getString(R.string.failure));
        } else {
            hintText.setText(R.string.start_hot_show);
            networkText.setText(ssidName);
            startP2P();
        }
    }

    private void onStateStarted() {
    }

    private void onStateStopped() {
    }

    private void stopHotspot() {
        try {
            // Runs only while the AP is enabled; an IllegalArgumentException from toggling or
            // releasing is logged so onDestroy can go on.
            if (hotspotManager != null && hotspotManager.isApEnabled()) {
                hotspotManager.toggleAp(false);
                hotspotManager.release(this);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApStateChanged(int state) {
        if (state == HotspotManager.STATE_ENABLED) {
            onStateStarted();
        } else if (HotspotManager.STATE_FAILED == state) {
            onStateStopped();
        }
    }

    //单击文件或文件夹
    @Override
    public void onMoreClick(final int position) {
        final String[] items = getResources().getStringArray(R.array.item);
        new android.app.AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The size is checked again when the item is picked, because the list can change
                // while the dialog is open.
                if (SelectedFileList.selectedFiles.size() > position) {
                    switch (i) {
                        case 0:
                            // Item 0 opens the file, item 1 removes it from the list and deletes
                            // it, and item 2 shows its path.
                            FileCopier.openFile(AcceptActivity.this, SelectedFileList.selectedFiles.get(position).path);
                            break;
                    }
                    if (1 == i) {
                        String filePath = SelectedFileList.selectedFiles.get(position).path;
                        SelectedFileList.selectedFiles.remove(position);
                        fileAdapter.notifyDataSetChanged();
                        FileCopier.deleteFile(filePath);
                        // After a delete both numbers show the new size, e.g. deleting one of
                        // three files shows "(2/2)".
                        countText.setText("(" + SelectedFileList.selectedFiles.size() + "/" + SelectedFileList.selectedFiles.size() + ")");
                    }
                    if (2 == i) {
                        new android.app.AlertDialog.Builder(AcceptActivity.this).setTitle("" + items[i])
                                .setMessage(getString(R.string.directory_file) + SelectedFileList.selectedFiles.get(position).path)
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setCancelable(true).show();
                    }
                }
            }
        }).setCancelable(true).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.accept);
        }
        rippleLayout = (RippleOutLayout) findViewById(R.id.activity_receive_ripple_layout);
        // The ripple runs until the first progress update hides it or onDestroy stops it.
        rippleLayout.startRipple();
        MyApplication.getInstance().addActivity(this);
        initViews();
        startHotspot();
        // startHotspot already calls startP2P when the hotspot starts, so this call replaces that
        // manager, stopping it first, or starts one even when the hotspot failed.
        startP2P();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Order: release the hotspot, stop the ripple, cancel the receive and stop the manager,
        // turn the AP off, restore Wi-Fi if it was on, then clear the shared list.
        stopHotspot();
        if (rippleLayout != null) {
            rippleLayout.stopRipple();
        }
        if (p2pManager != null) {
            p2pManager.cancelReceive();
            p2pManager.stop();
        }
        hotspotManager.toggleAp(false);
        if (MyApplication.enabled) {
            hotspotManager.enableWifi();
        }
        SelectedFileList.selectedFiles.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press, with repeat count 0, is taken over and returns to
        // MainActivity; repeats from a held key fall through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            AcceptActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home returns to MainActivity and finishes this screen; the item is still passed to
        // super.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            AcceptActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
