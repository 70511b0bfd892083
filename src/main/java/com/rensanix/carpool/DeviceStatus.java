/*
 * Static probes of device state through the application context. They report whether an active
 * network is connected, whether airplane mode is on, and whether any location provider besides the
 * passive one is enabled. Each call queries the system afresh and caches nothing.
 */
package com.rensanix.carpool;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class DeviceStatus {
    public static boolean isOnline() {
        MyLogger.output("DeviceStatus.isOnline()");

        ConnectivityManager cm = (ConnectivityManager)
            MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return ((netInfo != null) &&
                netInfo.isConnected());
    }

    @TargetApi(17)
    public static boolean checkAirplaneMode() {
        boolean is_enabled = false;
        Context context = MyApplication.getAppContext();
        // Below API 17 the setting lives in Settings.System, and from 17 on in Settings.Global; a
        // missing setting reads as 0, meaning off.
        if (Build.VERSION.SDK_INT < 17) {
            is_enabled = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            is_enabled = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        }
        return is_enabled;
    }

    // a passive provider alone does not count as a location provider
    public static boolean checkLocationProviders() {
        boolean has_location_providers = true;

        LocationManager lm = (LocationManager)
            MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Lists only enabled providers. Example: [passive] gives false, while [gps, passive] gives
        // true and logs both names.
        List<String> l = lm.getProviders(true);
        if ( l.size() == 0
            || (l.size() == 1
               && l.contains(LocationManager.PASSIVE_PROVIDER)) ) {
            has_location_providers = false;
        } else {
            String base = "                                     -- %s";
            for (String provider_name : l ) {
                MyLogger.output(String.format(base,provider_name));
            }
        }

        MyLogger.output(String.format("DeviceStatus.hasLocationProviders(%s)",
                                      has_location_providers ? "true" : "false" ));
        return has_location_providers;
    }
}
