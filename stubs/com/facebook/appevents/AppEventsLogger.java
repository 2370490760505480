/*
 * Stand-in for the Facebook analytics SDK's AppEventsLogger. The real SDK is an analytics (ad
 * measurement) service that sends events to its maker's servers and needs the maker's app id,
 * and nothing may leave this machine. It only writes each event to the log, so the app's
 * tracking calls run without the SDK.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }

    /**
     * The context is ignored here, unlike the real SDK, which reads the app id from it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", eventName);
    }
}
