/*
 * Keeps the application Context in a static field so code without a Context can reach it. It also
 * manages one process-wide partial wake lock shared by every caller of keepAwake.
 */
package com.rensanix.carpool;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

public class MyApplication extends Application {

    private static Context context;

    public void onCreate() {

        super.onCreate();
        // Set only in onCreate, so getAppContext returns null until the application object has
        // been created.
        context = getApplicationContext();

    }

    public static Context getAppContext() {

        return context;

    }

    private static PowerManager.WakeLock wakelock;
    /**
     * The lock is created on the first awake request and reused afterwards. A partial wake lock
     * keeps the CPU running while the screen may turn off. Wake locks are reference counted by
     * default, so each acquire needs a matching release; the tag only labels the log lines.
     */
    public static void keepAwake(boolean awake, String tag) {

        if(awake) {
            if(wakelock==null) {
                PowerManager pm = (PowerManager)MyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApplicationTag");
            }
            MyLogger.output(String.format("MyApplication.keepAwake() -- %s acquiring", tag));
            wakelock.acquire();
            MyLogger.output(String.format("MyApplication.keepAwake() -- %s acquired", tag));
        }
        else {
            MyLogger.output(String.format("MyApplication.keepAwake() -- %s releasing", tag));
            wakelock.release();
            MyLogger.output(String.format("MyApplication.keepAwake() -- %s released", tag));
        }

    }

}
