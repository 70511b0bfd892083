package com.rensanix.carpool;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's and the system's part of a run under Robolectric: the phone's setup, the creation
 * and binding of TrackingService, and the account chooser's answer.
 */
class CarpoolDevice {
    static final String ACCOUNT = "rider@example.com";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity_controller;
    ServiceController<TrackingService> service_controller;

    /**
     * One com.google account, location permitted with GPS and network on, external storage mounted
     * with a Download folder, and Google Play services when asked for.
     */
    CarpoolDevice(boolean play_services) {
        if (play_services) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // AsyncTask work runs where it is executed; its results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Starts the app from the manifest's launcher entry. With a service, TrackingService is created
     * and started, and its binder is what the activity's bindService receives.
     */
    MainActivity launch(boolean with_service) {
        if (with_service) {
            Intent intent = new Intent(app, TrackingService.class);
            service_controller = Robolectric.buildService(TrackingService.class, intent)
                    .create().startCommand(0, 1);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, TrackingService.class), service().onBind(intent));
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity_controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return activity();
    }

    MainActivity activity() {
        return activity_controller.get();
    }

    TrackingService service() {
        return service_controller.get();
    }

    /** The chooser's answer: with one account and no forced prompt it returns that account. */
    void chooseAccount(String email) {
        ShadowActivity sa = shadowOf(activity());
        ShadowActivity.IntentForResult picker = sa.getNextStartedActivityForResult();
        Intent data = null;
        if (email != null) {
            data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        }
        sa.receiveResult(picker.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        sa.clearNextStartedActivities();
        idle();
    }

    /** The alarm set for an action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The system delivers the alarm set for an action. */
    void fireAlarm(String action) {
        try {
            alarm(action).operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
