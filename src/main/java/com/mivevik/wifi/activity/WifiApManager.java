/*
 * Keeps one WifiManager in a process-wide singleton and asks it, through reflection, whether the
 * Wi-Fi hotspot is on.
 */
package com.mivevik.wifi.activity;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 
 * 此类用于管理Wifi热点
 */
public class WifiApManager {
	private WifiManager wifiManager;
	private static WifiApManager instance;	
	private WifiApManager(WifiManager wifiManager){
		this.wifiManager = wifiManager;
	}
	
	public static synchronized WifiApManager getInstance(
			WifiManager wifiManager){
		// Once the instance exists, the manager passed on later calls is ignored.
		if(instance == null){
			instance = new WifiApManager(wifiManager);
		}
		return instance;
	}
	
	/**
	 * 
	 * @return boolean   返回值，判断热点是否打开，利用反射方式
	 */
	public boolean isWifiApEnabled(){
		boolean isEnable = false;
		try {
			// The method is looked up by name at run time; if it is missing or the call fails, the
			// error is logged and false is returned.
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			isEnable = (Boolean) method.invoke(wifiManager, (Object[])null);
		} catch (Exception e) {
			Log.e("WifiApServerManager", "", e);
		}
		return isEnable;
	}
}
