/*
 * Sends each action to Facebook's AppEventsLogger, joining the parts into the event name.
 */
package com.mivevik.wifi.utils;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

/**
 * Reports a user action to the analytics SDK as one event named by its category, action and
 * optional label.
 */
public class EventTracker {

    public static void trackEvent(Context context, String category, String action) {
        // A new logger per call; category Share with action click logs "Share: click".
        AppEventsLogger.newLogger(context).logEvent(category + ": " + action);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // The label is folded into the action, so the same call with label menu logs "Share: click
        // (menu)".
        trackEvent(context, category, action + " (" + label + ")");
    }
}
