/*
 * Thin wrappers that write info and error messages to Android's Log under the given tag.
 */
package com.mivevik.wifi.utils;

import android.util.Log;

public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
