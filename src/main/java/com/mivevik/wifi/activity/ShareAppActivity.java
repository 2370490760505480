/*
 * Shares the app's own installer over a Wi-Fi hotspot. onCreate creates a HotspotManager and reads
 * Wi-Fi and DHCP info, turning Wi-Fi on when no MAC is known. It then registers receivers for
 * Wi-Fi and hotspot state, copies the running package file to external storage, renders a QR code
 * for a fixed download URL, and starts the hotspot if a MAC is known and the hotspot is not
 * already on. When Wi-Fi later reports enabled, its receiver records the MAC, turns Wi-Fi off and
 * retries the hotspot. The hotspot receiver starts ShareHttpServer when the hotspot comes up and
 * stops it when it goes down, and onDestroy turns everything off.
 */
package com.mivevik.wifi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.hotspot.HotspotManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 通过热点和二维码分享本应用安装包的页面
 */

public class ShareAppActivity extends BaseActivity {

    private ImageView qrImageView;
    private TextView wifiNameText;
    private TextView receiveText;
    /**
     * Null until initWifi or the Wi-Fi receiver reads a MAC; checkWifiState starts the hotspot
     * only once it is set.
     */
    private String macAddress;
    private WifiManager wifiManager;
    private WifiApManager wifiHelper;
    /**
     * Singleton fetched in initWifi. The hotspot receiver starts and stops it, and the home button
     * and onDestroy stop it as well.
     */
    private ShareHttpServer shareController;
    private WifiApStateReceiver apStateReceiver;
    private WifiStateReceiver wifiStateReceiver;

    public ConnectivityManager connectivityManager;
    public NetworkInfo networkInfo;
    /**
     * Set once in initWifi; its addresses feed the Wi-Fi summary logged there.
     */
    public DhcpInfo dhcpInfo;

    /**
     * Only set QR modules get this colour. The other pixels stay 0, which in ARGB_8888 is fully
     * transparent, so the code shows black over whatever lies behind the view.
     */
    private final int qrColor = Color.BLACK;
    /**
     * Created in onCreate before initWifi and checkWifiState; both checkWifiState and onDestroy
     * call it, so it must exist first.
     */
    private HotspotManager hotspotManager = null;
    /**
     * Static, set in initViews to the running package's file path, so it outlives this activity.
     */
    public static String apkPath;

    /**
     * Has three outcomes. With no MAC yet, it only logs and waits for the Wi-Fi receiver to call
     * it again. If the hotspot is already on, it does nothing. Otherwise it sets the fixed SSID,
     * tries to start the hotspot and logs the result. The share server is started by the hotspot
     * receiver, not here.
     */
    private void checkWifiState() {
        if (macAddress == null) {
            Log.v("ShareAppActivity", "Wifi3");
        } else {
            if (wifiHelper.isWifiApEnabled()) {
                Log.v("ShareAppActivity", "Wifi4");
            } else {
                Log.v("ShareAppActivity", "Wifi5");
                hotspotManager.setSsid("AllShare");
                if (!hotspotManager.startHotspot()) {
                    Log.i("ShareAppActivity", "创建wifi失败");
                } else {
                    Log.i("ShareAppActivity", "成功4");
                }
            }
        }
    }

    /**
     * Must run before registerWifiReceivers and checkWifiState, because it creates wifiManager,
     * wifiHelper and shareController.
     */
    private void initWifi() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiHelper = WifiApManager.getInstance(wifiManager);
        shareController = ShareHttpServer.getInstance();
        shareController.setContext(this);

        WifiInfo info = wifiManager.getConnectionInfo();
        //获得ConnectivityManager对象
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取ConnectivityManager对象对应的NetworkInfo对象
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        dhcpInfo = wifiManager.getDhcpInfo();
        // Logs the SSID and four DHCP addresses, each formatted by ipToString.
        String wifiinfo = "wifi = " + info.getSSID() + "\n" + ipToString(dhcpInfo.ipAddress) + "\n" +
                ipToString(dhcpInfo.netmask) + "\n" + ipToString(dhcpInfo.gateway) + "\n"+ ipToString(dhcpInfo.dns1) + "\n";
        Log.v("ShareAppActivity", wifiinfo);

        // With no MAC, Wi-Fi is switched on and macAddress stays null. The later enabled broadcast
        // supplies the MAC and calls checkWifiState.
        if (info == null || info.getMacAddress() == null) {
            wifiManager.setWifiEnabled(true);
        } else {
            //获得唯一的mac地址
            macAddress = info.getMacAddress();
            Log.v("ShareAppActivity", "mMAC = " + macAddress);
        }
    }

    /**
     * Both receivers stay registered from onCreate until onDestroy; the hotspot action is given as
     * a raw string.
     */
    private void registerWifiReceivers() {
        wifiStateReceiver = new WifiStateReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, stateFilter);

        apStateReceiver = new WifiApStateReceiver();
        IntentFilter apFilter = new IntentFilter();
        apFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(apStateReceiver, apFilter);
    }

    /**
     * Must pair with registerWifiReceivers, since unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private void unregisterWifiReceivers() {
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(apStateReceiver);
    }

    /**
     * Encodes url as a square QR matrix of the given side and copies it row by row into an ARGB
     * bitmap. Pixel (x, y) sits at y * width + x; for example, (2, 1) in a 380-wide matrix is
     * index 382. The size read back from the matrix is used, not the requested one.
     */
    public Bitmap createQrCode(String url, int widthAndHeight) throws WriterException {
        Hashtable<EncodeHintType, String> qrParam = new Hashtable<EncodeHintType, String>();
        qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pix = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pix[y * width + x] = qrColor;
                }
            }
        }
        Bitmap map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        map.setPixels(pix, 0, width, 0, 0, width, height);
        return map;
    }

    /**
     * Prints the bytes from intToBytes last to first, so the int's lowest byte comes first,
     * matching DhcpInfo's layout. The 0xFF mask turns signed bytes into 0..255. For example,
     * 0x04030201 gives bytes [04, 03, 02, 01] and prints 1.2.3.4.
     */
    public String ipToString(int ip) {
        byte[] bytes = intToBytes(ip);
        String ret = "";
        for (int i = bytes.length - 1; i >= 0; i--) {
            ret += (bytes[i] & 0xFF);
            if (i > 0) {
                ret += ".";
            }
        }
        return ret;
    }

    /**
     * Must run after setContentView. Besides wiring the views, it copies the package file and
     * builds the QR code, all on the UI thread.
     */
    public void initViews() {
        qrImageView = (ImageView) findViewById(R.id.activity_share_app_scan_iv);
        wifiNameText = (TextView) findViewById(R.id.activity_share_app_connect_wifi_et);
        receiveText = (TextView) findViewById(R.id.activity_share_app_intent_receive_tv);
        wifiNameText.setText("AllShare");

        //复制本apk文件到根目录下
        apkPath = getApplicationContext().getPackageResourcePath();
        Log.v("ShareAppActivity", "mRunningApkPath = " + apkPath);
        // Fixed file name at the external storage root; the QR download path below ends in the
        // same name.
        String newApkPath = Environment.getExternalStorageDirectory() + "/as.apk";
        copyFile(apkPath, newApkPath);
        Log.v("ShareAppActivity", "newApkPath = " + newApkPath);

        //生成二维码，并显示在界面上；
        String path = "http://192.168.43.1:10000" + "/as.apk";
        // Encoding failures are caught and printed, leaving the image view without a QR code while
        // the URL text is still set.
        try {
            if (!path.equals("")) {
                Bitmap mBitmap = createQrCode(path, 380);
                qrImageView.setImageBitmap(mBitmap);
            } else {
                Toast.makeText(ShareAppActivity.this, "Text can not be empty", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //给出分享地址
        receiveText.setText(path);
    }

    /**
     * Deletes any existing target first, then streams the source in 1444-byte chunks. Each write
     * uses the count the read returned, so the last partial chunk is not padded. A missing source
     * is only logged, and all exceptions are caught here, so callers get no signal of failure.
     */
    public void copyFile(String oldPath, String newPath) {
        int byteread = 0;
        Log.v("ShareAppActivity", "copy1 ");
        try {
            Log.v("ShareAppActivity", "copy2 ");
            File oldfile = new File(oldPath);
            File newFile = new File(newPath);
            Log.v("ShareAppActivity", "oldfile.exists() = " + oldfile.exists());
            if (newFile.exists()) {
                newFile.delete();
            }

            if (oldfile.exists()) {
                Log.v("ShareAppActivity", "copy3 ");//文件存在时
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    int length;
                    while ((length = inStream.read(buffer)) != -1) {
                        byteread += length; //字节数 文件大小
                        System.out.println(byteread);
                        fs.write(buffer, 0, length);
                    }
                }
            } else {
                Log.e("ShareAppActivity", "文件不存在");
            }
            Log.v("ShareAppActivity", "copy4 ");
        } catch (Exception e) {
            Log.v("ShareAppActivity", "copy5 ");
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }
    }

    /**
     * Big-endian split: index 0 holds the top byte. For example, 0x0A0B0C0D gives [0A, 0B, 0C,
     * 0D].
     */
    public byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            src[i] = (byte) ((value >>> 8 * (src.length - 1 - i)) & 0xFF);
        }
        return src;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The hotspot manager and Wi-Fi objects come before the receivers, and
        // checkWifiState runs last so it sees any MAC read in initWifi.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_share_app_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        hotspotManager = new HotspotManager(MyApplication.getInstance());
        initWifi();
        registerWifiReceivers();
        initViews();
        checkWifiState();
        MainActivity.ratingPending = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exit from this screen turns the hotspot off and stops the share server.
        hotspotManager.toggleAp(false);
        shareController.stop();
        // Matches the registration in onCreate; the finish in onPause also leads here.
        unregisterWifiReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stops the server before going back; onDestroy stops it again.
        if (item.getItemId() == android.R.id.home) {
            shareController.stop();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts only to Wi-Fi state broadcasts; every state but ENABLED just logs.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // The value is -1 when the extra is missing, which falls to the default branch and
                // is logged.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.d("ShareAppActivity", "venabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d("ShareAppActivity", "wifi enabled");
                        // Whenever Wi-Fi reaches enabled while this receiver is registered, the
                        // MAC is stored, Wi-Fi is turned off again and the hotspot is started.
                        macAddress = wifiManager.getConnectionInfo().getMacAddress();//保存wifi的mac地址
                        wifiManager.setWifiEnabled(false);
                        checkWifiState();
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d("ShareAppActivity", "wifi disabling");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d("ShareAppActivity", "wifi disabled");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        Log.v("ShareAppActivity", "wifi unknown");
                        break;
                    default:
                        Log.v("ShareAppActivity", "wifi state = " + state);
                        break;
                }
            }
        }
    }

    /**
     * Reads the hotspot state under the raw wifi_state key. The value is -1 when missing, which
     * lands in the default branch.
     */
    private class WifiApStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("wifi_state", -1);
            // hotspot states arrive either as 0..4 or as 10..14 depending on the platform
            switch (state) {
                case 2:
                case 12:
                    Log.d("ShareAppActivity", "wifi ap enabling");
                    break;
                case 3:
                case 13:
                    Log.d("ShareAppActivity", "wifi ap enabled");
                    // The server runs only while the hotspot is up: it starts on enabled and stops
                    // on disabled, and the failure state only logs.
                    shareController.start();
                    break;
                case 0:
                case 10:
                    Log.d("ShareAppActivity", "wifi ap disabling");
                    break;
                case 1:
                case 11:
                    Log.d("ShareAppActivity", "wifi ap disabled");
                    shareController.stop();
                    break;
                case 4:
                case 14:
                    Log.d("ShareAppActivity", "wifi ap failed");
                    break;
                default:
                    Log.e("ShareAppActivity", "wifi ap state = " + state);
                    break;
            }
        }
    }

    /**
     * Any pause, such as the screen turning off or another app coming forward, finishes this
     * activity. onDestroy then turns the hotspot and the server off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }
}
