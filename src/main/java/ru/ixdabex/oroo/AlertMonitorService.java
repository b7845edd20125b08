/*
 * Keeps a static volatile flag true from onCreate until onDestroy, so isRunning can be read from
 * any thread while an instance exists; onBind returns null, so a bind gets no interface.
 */
package ru.ixdabex.oroo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * While an instance is alive, BackgroundLocationService leaves the help-alert poll to it.
 * Nothing in this code starts it.
 */
public class AlertMonitorService extends Service {
    private static volatile boolean running = false;

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
