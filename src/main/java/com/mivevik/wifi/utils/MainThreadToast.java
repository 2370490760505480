/*
 * Posts to a Handler bound to the main Looper, so the toast is shown on the main thread whatever
 * thread calls showToast.
 */
package com.mivevik.wifi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows a toast from any thread by handing it to the main thread.
 */
public class MainThreadToast {

    public static void showToast(final Context context, final String text) {
        // A new Handler per call; the toast appears once the main thread reaches the posted
        // runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(context, text);
            }
        });
    }
}
