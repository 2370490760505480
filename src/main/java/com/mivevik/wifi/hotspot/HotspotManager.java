/*
 * Starts and stops the device's Wi-Fi hotspot by calling hidden WifiManager methods through
 * reflection, and reports hotspot state changes to a listener. A static block resolves the hidden
 * state constants, broadcast action and extra names once. The constructor registers a receiver
 * only when that action resolved, and release unregisters under the same test. startHotspot turns
 * station Wi-Fi off, closes any running hotspot and opens an open (no password) one named by
 * getSsid. toggleAp and toggleApState close it again. Reflective failures are mostly printed and
 * turned into false or null rather than thrown.
 */
package com.mivevik.wifi.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.mivevik.wifi.utils.DeviceUtils;
import com.mivevik.wifi.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HotspotManager extends WifiManagerWrap {
    /**
     * Gets the raw EXTRA_AP_STATE value on each state broadcast; while it is null, broadcasts are
     * ignored.
     */
    private ApStateListener stateListener;

    public interface ApStateListener {
        public void onApStateChanged(int state);
    }

    /**
     * Name used for new hotspot configs. It is stored as given, without the quotes initConfig
     * adds, and stays null until setSsid is called.
     */
    private String ssid;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String s) {
        this.ssid = s;
    }

    /**
     * Hidden platform values copied in the static block; if reflection fails they keep their
     * defaults of 0 and null.
     */
    private static int apStateDisabled;
    private static int apStateDisabling;
    private static int apStateEnabled;
    private static int apStateEnabling;
    private static int apStateFailed;

    private static String apStateChangedAction;
    private static String extraApState;
    private static String extraPreviousApState;
    public static final int STATE_DISABLED;
    public static final int STATE_DISABLING;
    public static final int STATE_ENABLED;
    public static final int STATE_ENABLING;
    public static final int STATE_FAILED;
    public static final String ACTION_AP_STATE_CHANGED;
    public static final String EXTRA_AP_STATE;
    public static final String EXTRA_PREVIOUS_AP_STATE;

    static {
        // All eight lookups share one try, so the first missing field leaves it and every later
        // one at its default. For example, if the state ints resolve but
        // WIFI_AP_STATE_CHANGED_ACTION is absent, the action and both extras stay null.
        try {
            apStateDisabled = WifiManager.class.getField("WIFI_AP_STATE_DISABLED").getInt(WifiManager.class);
            apStateDisabling = WifiManager.class.getField("WIFI_AP_STATE_DISABLING").getInt(WifiManager.class);
            apStateEnabled = WifiManager.class.getField("WIFI_AP_STATE_ENABLED").getInt(WifiManager.class);
            apStateEnabling = WifiManager.class.getField("WIFI_AP_STATE_ENABLING").getInt(WifiManager.class);
            apStateFailed = WifiManager.class.getField("WIFI_AP_STATE_FAILED").getInt(WifiManager.class);

            apStateChangedAction = (String) WifiManager.class.getField("WIFI_AP_STATE_CHANGED_ACTION").get(
                    WifiManager.class);
            extraApState = (String) WifiManager.class.getField("EXTRA_WIFI_AP_STATE").get(WifiManager.class);
            extraPreviousApState = (String) WifiManager.class.getField("EXTRA_PREVIOUS_WIFI_AP_STATE").get(
                    WifiManager.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The public finals are assigned after the try so each is definitely assigned exactly
        // once, whatever the lookups did.
        STATE_DISABLED = apStateDisabled;
        STATE_DISABLING = apStateDisabling;
        STATE_ENABLED = apStateEnabled;
        STATE_ENABLING = apStateEnabling;
        STATE_FAILED = apStateFailed;
        ACTION_AP_STATE_CHANGED = apStateChangedAction;
        EXTRA_AP_STATE = extraApState;
        EXTRA_PREVIOUS_AP_STATE = extraPreviousApState;
    }

    public HotspotManager(Context context) {
        super(context);

        // A null or empty action means the hidden broadcast could not be resolved, so no receiver
        // is registered; release repeats this test before unregistering.
        if (!TextUtils.isEmpty(ACTION_AP_STATE_CHANGED)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_AP_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
            Log.i("AccessPointManager", "注册wifi状态广播");
        } else {
            Log.i("AccessPointManager", "7");
        }
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only reached when the action resolved, since the receiver is registered only then.
            if (ACTION_AP_STATE_CHANGED.equals(action)) {
                if (stateListener != null) {
                    // A broadcast without the state extra is reported as STATE_FAILED.
                    stateListener.onApStateChanged(intent.getIntExtra(HotspotManager.EXTRA_AP_STATE,
                            HotspotManager.STATE_FAILED));
                    Log.i("AccessPointManager", "关闭wifi热点");
                }
            }
        }

    };

    /**
     * Reflectively calls setWifiApEnabled(config, enabled); when enabling, station Wi-Fi is
     * switched off first. Returns the platform's answer, or false if the method is missing, access
     * fails or the call throws.
     */
    private boolean enableAp(WifiConfiguration config, boolean enabled) {
        boolean result = false;
        try {
            if (enabled) {
                Log.i("AccessPointManager", "9>");
                wifiManager.setWifiEnabled(false);
            }
            Log.i("AccessPointManager", "9>");
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);

            Logger.info("AccessPointManager", "创建热点");
            result = (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AccessPointManager", "133>false");
            result = false;
        }
        return result;
    }

    /**
     * Same reflective call, but without touching station Wi-Fi; a missing method leaves the handle
     * null and yields false.
     */
    private boolean invokeSetApEnabled(WifiConfiguration config, boolean enable) {

        Method setApEnabledMethod = null;
        boolean result = false;
        try {
            setApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        }

        try {
            result = setApEnabledMethod != null ? (Boolean) setApEnabledMethod.invoke(wifiManager, config, enable)
                    : false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // A four-byte address is IPv4; sixteen-byte IPv6 addresses are skipped.
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4
                            && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }

                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    /**
     * Reads the current hotspot config through the hidden getWifiApConfiguration and fills a blank
     * SSID or BSSID from the vendor profile. Any failure yields null, which callers still pass on
     * when disabling.
     */
    private WifiConfiguration getApConfig() {
        WifiConfiguration config = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) method.invoke(wifiManager);
            readApProfile(config);
        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }

    /**
     * Builds a config with key management NONE and the stored SSID, copies it into the vendor
     * profile, and enables the hotspot without turning station Wi-Fi off. If the profile copy
     * fails, nothing is enabled and false is returned.
     */
    private boolean startOpenAp() {

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = getSsid();
        // disable encryption
        config.wepKeys[0] = null;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.wepTxKeyIndex = 0;

        if (!fillApProfile(config)) {
            return false;
        }

        boolean result = invokeSetApEnabled(config, true);
        return result;
    }

    /**
     * Closes the hotspot, forgets saved networks whose SSID contains SHARE, then unregisters the
     * receiver. The receiver was registered on the constructor's context, so that same context
     * must be passed here.
     */
    public void release(Context context) {
        toggleApState();
        removeNetworksBySsid("SHARE");
        // the receiver is only registered when the action is known
        if (!TextUtils.isEmpty(ACTION_AP_STATE_CHANGED)) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    public void setStateListener(ApStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Releases the wifi lock and switches the hotspot off: through enableAp when it reports
     * running, and through invokeSetApEnabled otherwise. Both pass false, so neither branch
     * touches station Wi-Fi before enableWifi.
     */
    public void toggleAp(boolean willOpenWifi) {
        releaseWifiLock();
        if (isApEnabled()) {
            enableAp(getApConfig(), false);
        } else {
            invokeSetApEnabled(getApConfig(), false);
        }
        if (willOpenWifi) {
            enableWifi();
        }
    }

    /**
     * Calls the hidden isWifiApEnabled; any failure, including the method being absent, counts as
     * not enabled.
     */
    public boolean isApEnabled() {
        Log.i("AccessPointManager", "wifi>isWifiApEnabled>是否启用热点");
        boolean result = false;
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            Log.i("AccessPointManager", "wifi>isWifiApEnabled>true");
            result = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            Log.i("AccessPointManager", "wifi>isWifiApEnabled>false");
        }
        return result;
    }

    /**
     * Copies SSID and BSSID into the hidden mWifiApProfile object and sets dhcpEnable to 1 and
     * secureType to open. Returns false only when a lookup or write throws, for example on builds
     * without mWifiApProfile. A profile that is present but null is left alone and still returns
     * true.
     */
    public boolean fillApProfile(WifiConfiguration ac) {
        boolean result = true;
        try {
            Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            profileField.setAccessible(true);
            Object profile = profileField.get(ac);

            profileField.setAccessible(false);
            if (profile != null) {
                Field ssidField = profile.getClass().getDeclaredField("SSID");
                ssidField.setAccessible(true);
                ssidField.set(profile, ac.SSID);

                ssidField.setAccessible(false);

                Field bssidField = profile.getClass().getDeclaredField("BSSID");
                bssidField.setAccessible(true);
                bssidField.set(profile, ac.BSSID);
                bssidField.setAccessible(false);

                Field dhcpField = profile.getClass().getDeclaredField("dhcpEnable");
                dhcpField.setAccessible(true);
                dhcpField.set(profile, 1);
                dhcpField.setAccessible(false);

                // Open type
                Field secureTypeField = profile.getClass().getDeclaredField("secureType");
                secureTypeField.setAccessible(true);
                secureTypeField.set(profile, "open");
                secureTypeField.setAccessible(false);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the result of the final enable call, which is false if that reflective step failed.
     */
    public boolean startHotspot() {
        Log.i("AccessPointManager", "wifi>startWifiAp");
        boolean result = false;

        // Station Wi-Fi is turned off first on both branches.
        disableWifi();

        // Device-specific branch: it closes any hotspot through invokeSetApEnabled and starts
        // through startOpenAp, which needs fillApProfile to succeed.
        if (DeviceUtils.isHtc()) {
            Log.i("AccessPointManager", "wifi>isHTC");
            // close previous hotspot
            invokeSetApEnabled(getApConfig(), false);

            // open a new open-security hotspot
            result = startOpenAp();

        } else {
            // A running hotspot is switched off before the new config is applied.
            if (isApEnabled()) {
                Log.i("AccessPointManager", "wifi>isWifiApEnabled2>true");
                enableAp(getApConfig(), false);
                Log.i("AccessPointManager", "wifi>isWifiApEnabled3>关闭wifi");
            }

            // The lock stays held until toggleAp or toggleApState releases it.
            acquireWifiLock();
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = getSsid();

            // Sets an empty quoted WEP key and key management NONE, and mirrors SSID and BSSID
            // into the vendor profile when one exists.
            configureOpenAp(config);

            Log.i("AccessPointManager", "wifi>isWifiApEnabled3>打开wifi");

            // Passing true makes enableAp turn station Wi-Fi off again before calling
            // setWifiApEnabled.
            result = enableAp(config, true);
        }
        return result;
    }

    /**
     * Same steps as toggleAp(false): releases the lock and turns the hotspot off without
     * re-enabling station Wi-Fi.
     */
    public void toggleApState() {
        releaseWifiLock();
        if (isApEnabled()) {
            enableAp(getApConfig(), false);
        } else {
            invokeSetApEnabled(getApConfig(), false);
        }
    }
}
