package com.lorravik.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorravik.mx2video.VDOApp;

/**
 * Runs a background loop that calls updateNotification at the interval set in preferences.
 */
public class BaseNotifyService extends Service {

    public boolean TEST = false; // only for test
    /**
     * 21600 s is 6 hours; the preference value is parsed the same way and multiplied by 1000 for
     * sleep.
     */
    public String defaultTime = "21600"; // notification update check interval, in seconds

    private volatile Thread myServiceThread = null;

    public void onStart(Intent intent, int startId) {
        runMyService(this);
    }

    public void runMyService(Context context) {

        myServiceThread = new Thread(new Runnable() {
            public void run() {
                // Each onStart starts a new thread and replaces the field, so an older thread
                // exits after its current sleep. onDestroy interrupts the sleep and ends the loop.
                while (Thread.currentThread() == myServiceThread) {
                    try {
                        // TEST skips both the preference and the online check.
                        if(TEST || (VDOApp.prefs.getBoolean("enableNotification", true)) && VDOApp.f.isOnline() ) {
                            updateNotification();
                        }
                        if(!TEST){
                            // A non-numeric preference throws NumberFormatException, which is not
                            // caught here and ends the thread.
                            Thread.sleep(Long.parseLong(VDOApp.prefs.getString("notificationTime", defaultTime)) * 1000);
                        }else{
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        myServiceThread.start();
    }

    public void updateNotification(){
        // do nothing, subclasses customize here
    }

    public void onDestroy() {
        super.onDestroy();
        // Wakes the thread from its sleep, so it sees the cleared field and ends.
        Thread t = myServiceThread;
        myServiceThread = null;
        if (t != null) t.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
