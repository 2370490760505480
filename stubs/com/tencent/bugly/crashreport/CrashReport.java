/*
 * Stand-in for the Bugly crash-reporting SDK, which no registry serves. It reports nothing; the
 * app's own crash handler still writes its log file.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting stand-in, app id " + appId);
    }
}
