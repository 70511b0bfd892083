/*
 * Closes the whole app in two steps. exitApplication starts this activity in a new task that
 * replaces the caller's task, then finishes the caller. onCreate finishes straight away, so
 * nothing of the app stays on screen.
 */
package com.rensanix.carpool;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Closes the app: started in a cleared task, it finishes at once and takes the task with it.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.output("ExitActivity.onCreate()");
        // finishAndRemoveTask exists only from API 21 on; below that, a plain finish is used.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    public static void exitApplication(Activity activity) {
        MyLogger.output("ExitActivity.exitApplication()");
        Intent intent = new Intent(activity, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        activity.finish();
    }
}
