/*
 * Stand-in for the Bugly crash-reporting SDK. The real SDK is a crash-reporting service that
 * sends to its maker's servers and needs the maker's app id, and nothing may leave this machine.
 * It reports nothing; the app's own crash handler still writes its log file.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    /**
     * Only logs; context and debug go unused, unlike Bugly, which starts crash reporting with
     * them.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting stand-in, app id " + appId);
    }
}
