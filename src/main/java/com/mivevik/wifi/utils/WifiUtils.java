/*
 * Static helpers that ask the system services about the connection: whether any network is
 * connected, whether Wi-Fi is on, the joined network's name and this device's IPv4 address.
 */
package com.mivevik.wifi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, since getActiveNetworkInfo returns null then.
        return info != null && info.isConnected();
    }

    public static boolean isWifiEnabled(Context context) {
        return wifiManager(context).isWifiEnabled();
    }

    /**
     * SSID of the joined network without its quotes, or "" when there is none.
     */
    public static String getSsid(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
    }

    /**
     * This device's IPv4 address on the Wi-Fi network, "0.0.0.0" while it has none.
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
