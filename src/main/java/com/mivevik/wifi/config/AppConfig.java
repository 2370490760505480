/*
 * Holds one public static string field, key, which any code can reassign.
 */
package com.mivevik.wifi.config;

public class AppConfig {

    public static String key = "ZHF_651555765";
}
