/*
 * Holds the WifiManager, a full-mode wifi lock and the context for HotspotManager, and supplies
 * the helpers it builds on. These build open network configs, copy SSID and BSSID to and from the
 * hidden mWifiApProfile object, forget saved networks by SSID, and switch station Wi-Fi and the
 * lock on and off. The lock is created here but only taken and dropped through acquireWifiLock and
 * releaseWifiLock.
 */
package com.mivevik.wifi.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class WifiManagerWrap {
	protected WifiManager wifiManager;
	protected WifiManager.WifiLock wifiLock;
	protected Context context;

	WifiManagerWrap(Context context) {
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Created unheld and tagged SHARE; acquire and release happen only through the helpers
		// below.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SHARE");
		this.context = context;
	}

	/**
	 * Clears every allowed-flag set so no earlier flags carry into the config, and wraps the SSID
	 * in double quotes as WifiConfiguration expects for text SSIDs; for example, Home becomes
	 * "Home".
	 */
	private static WifiConfiguration initConfig(WifiConfiguration config, String ssid, String password) {
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + ssid + "\"";
		config.priority = 0;
		return config;
	}

	public static WifiConfiguration createOpenConfig(String ssid, String password) {
		WifiConfiguration config = new WifiConfiguration();
		config = initConfig(config, ssid, password);// 初始化
		// An empty quoted WEP key together with key management NONE gives an open network.
		config.wepKeys[0] = "\"\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);// 设置为开放系统认证
		config.wepTxKeyIndex = 0;

		config.status = WifiConfiguration.Status.ENABLED;

		return config;
	}

	/**
	 * Copies SSID and BSSID into the hidden profile and sets dhcpEnable to 1. A null config or
	 * null profile returns early, and a reflection error is only printed. Unlike fillApProfile,
	 * this neither sets secureType nor returns a flag.
	 */
	private void writeApProfile(WifiConfiguration ac) {
		if (null == ac) {
			return;
		}

		try {
			Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			profileField.setAccessible(true);
			Object profile = profileField.get(ac);

			profileField.setAccessible(false);
			if (null == profile) {
				return;
			}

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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills from the hidden profile only when SSID or BSSID is empty, and copies only non-null
	 * profile values. For example, a config with SSID set and BSSID empty gets both replaced by
	 * any non-null profile values.
	 */
	protected void readApProfile(WifiConfiguration ac) {
		if (null == ac) {
			return;
		}

		if (!TextUtils.isEmpty(ac.SSID) && !TextUtils.isEmpty(ac.BSSID)) {
			return;
		}

		try {
			Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			profileField.setAccessible(true);
			Object profile = profileField.get(ac);

			profileField.setAccessible(false);
			if (null == profile) {
				return;
			}

			Field ssidField = profile.getClass().getDeclaredField("SSID");
			ssidField.setAccessible(true);
			Object value = ssidField.get(profile);
			if (null != value) {
				ac.SSID = (String) value;
			}

			ssidField.setAccessible(false);

			Field bssidField = profile.getClass().getDeclaredField("BSSID");
			bssidField.setAccessible(true);
			value = bssidField.get(profile);
			if (null != value) {
				ac.BSSID = (String) value;
			}
			bssidField.setAccessible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by substring, so SHARE also removes saved networks named MY_SHARE or the quoted
	 * "SHARE". The profile is read first so a blank SSID can be filled before the test. The
	 * configuration is saved even when the list is null.
	 */
	public void removeNetworksBySsid(String ssid) {
		List<WifiConfiguration> l = wifiManager.getConfiguredNetworks();
		if (l != null) {
			for (WifiConfiguration c : l) {
				readApProfile(c);
				if (c.SSID != null && (c.SSID.contains(ssid))) {
					wifiManager.disableNetwork(c.networkId);
					wifiManager.removeNetwork(c.networkId);
				}
			}
		}
		wifiManager.saveConfiguration();
	}

	protected void configureOpenAp(WifiConfiguration config) {
		Log.i("wifiManagerWrap", "13>");
		config.wepKeys[0] = "\"\"";// 设置空密码
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		config.wepTxKeyIndex = 0;

		writeApProfile(config);
		Log.i("wifiManagerWrap", "14>");
	}

	protected void acquireWifiLock() {
		// WifiLock is reference counted by default, so checking isHeld keeps repeated calls from
		// needing repeated releases.
		if (!wifiLock.isHeld()) {
			Log.i("wifiManagerWrap", "11>");
			wifiLock.acquire();
		}
		Log.i("wifiManagerWrap", "12>");
	}

	protected void releaseWifiLock() {
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	public void disableWifi() {

		int wifiState = wifiManager.getWifiState();

		// Only the ENABLING or ENABLED states are switched off; DISABLING, DISABLED and UNKNOWN
		// are left as they are.
		if (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
			wifiManager.setWifiEnabled(false);
		}
	}

	public void enableWifi() {

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public boolean isWifiEnabled() {
		// Fetches the manager again if it was cleared; the constructor always sets it.
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		return wifiManager.isWifiEnabled();
	}
}
