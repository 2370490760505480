/*
 * Sets up the process-wide application object. MultiDex is installed while the base context is
 * attached, before onCreate runs. onCreate then activates Facebook app-event logging and logs one
 * event, and publishes itself and its context through static fields. It also adds previously saved
 * peers to the shared InfoList, and installs the crash handlers. The uncaught-exception handler
 * replaces the default one: it logs the stack trace, tries to save it to a file, then always ends
 * the process with exit code 1.
 */
package com.mivevik.wifi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.mivevik.wifi.model.InfoList;
import com.mivevik.wifi.utils.AppUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

public class MyApplication extends Application {

    public static int launchCount = 0;

    public static boolean enabled = false;

    private static String deviceId;

    private static MyApplication instance;
    private static Context appContext;

    // Weakly held, so that a finished activity can be collected.
    private Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Returns null until onCreate has assigned the instance, so callers must not use it earlier in
     * startup.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    private void initCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // 先输出到控制台
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String str = sw.toString();
                Log.d("EXCEPTION", str);
                try {
                    // 再把信息写入文件
                    long timestamp = System.currentTimeMillis();
                    String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            .format(new Date());
                    // The name has the form "allshare-crash-<yyyyMMdd_HHmmss>-<millis>.log". The
                    // millisecond part keeps two crashes within the same second from sharing a
                    // file.
                    String fileName = "allshare-crash-" + time + "-" + timestamp + ".log";
                    // When external storage is not mounted, nothing is written and the trace
                    // survives only in the log output above.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File dir = new File(path, "crash");
                        if (!dir.exists()) {
                            // The result of mkdirs is not checked; if the directory cannot be
                            // made, opening the stream throws and the catch below handles it.
                            dir.mkdirs();
                        }
                        try (FileOutputStream fos = new FileOutputStream(dir.getAbsoluteFile() + File.separator + fileName)) {
                            fos.write(str.getBytes());
                        }
                    }

                } catch (Exception e) {
                    // A failed write is only logged, so the process still exits afterwards.
                    Log.e("EXCEPTION", "an error while writing file...", e);
                }
                // 退出应用
                System.exit(1);
            }
        });
    }

    /**
     * The set is backed by map keys, so adding the same activity twice keeps one entry.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can load once onCreate
        // starts.
        MultiDex.install(this);
    }

    private int[] headIcons = {
            R.drawable.icon_head01, R.drawable.icon_head02, R.drawable.icon_head03, R.drawable.icon_head04,
            R.drawable.icon_head05, R.drawable.icon_head06, R.drawable.icon_head07, R.drawable.icon_head08,
    };

    /**
     * Never returns null. It hands out the field's own array, so a caller that changes an element
     * changes it for later callers too.
     */
    public int[] getHeadIcons() {
        if (this.headIcons == null) {
            return new int[0];
        }
        return headIcons;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppEventsLogger.activateApp(this);
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("success");

        // getInstance and the static context are only valid from here on.
        instance = this;
        appContext = getApplicationContext();
        deviceId = AppUtils.getLanguage(appContext);
        // The peers saved by earlier runs, so that a transfer adds to them instead of replacing them.
        InfoList.lists.addAll(AppUtils.loadInfoFromJson(appContext));

        // init crash handle
        initCrashHandler();

        //bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }
}
