/*
 * Two small checks: cleanName strips slashes and backslashes from a label and trims it, and isHtc
 * tests the manufacturer string for htc in any case.
 */
package com.mivevik.wifi.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * Makes an app label usable as a file name: path separators are dropped and the ends trimmed.
     */
    public static String cleanName(String name) {
        // The character class holds both separators: " My/App " becomes "MyApp".
        return name.replaceAll("[\\\\/]", "").trim();
    }

    public static boolean isHtc() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("htc");
    }
}
