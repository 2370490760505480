/*
 * Stand-in for the wake-up service of a library that no registry serves. It starts, does no
 * work and stops itself.
 */
package com.atwal.wakeup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WakeupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
