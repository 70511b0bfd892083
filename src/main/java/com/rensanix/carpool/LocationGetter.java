package com.rensanix.carpool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.rensanix.carpool.internal.EventLocation;
import com.rensanix.carpool.internal.UtcOffset;

//  update the heartbeat on progress
//  send best location to the location listener on cleanup
//  check the permission before requesting and before removing updates
//  write to EventQueues
//  manages
//    how long one location request takes
//    logging of locations
//    terminating the location request


public class LocationGetter implements LocationListener, ILocationGetter {

  /**
   * Age gap in ms beyond which a newer fix wins whatever its accuracy.
   */
  private static final int TWO_MINUTES = 1000 * 60 * 2;

  LocationManager location_manager_m;
  Heartbeat heartbeat_m;
  EventQueues event_queues_m;
  ILocationListener location_listener_m;
  long request_time_m;
  Location last_location_m;

  public LocationGetter(Heartbeat hb, EventQueues eq, ILocationListener ll) {
    MyLogger.output("LocationGetter.LocationGetter()");
    heartbeat_m = hb;
    event_queues_m = eq;
    location_listener_m = ll;
    location_manager_m = (LocationManager)MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public void requestLocation() {
    MyLogger.output("LocationGetter.requestLocation()");
    long gps_update_time = 4000L;  //  milliseconds
    long nw_update_time =  1000L;  //  milliseconds
    // Reset so a fix from an earlier pulse cannot end this one or be handed on at cleanup.
    last_location_m = null;

    int permission_check = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    // Without fine-location permission no updates are requested, and the pulse simply runs to its
    // 15 s timeout with no fix.
    if (permission_check == PackageManager.PERMISSION_GRANTED) {
      if (location_manager_m != null) {
        // minDistance 0 delivers fixes even when stationary; GPS every 4 s, network every 1 s.
        location_manager_m.requestLocationUpdates(LocationManager.GPS_PROVIDER, gps_update_time, 0, this);
        location_manager_m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nw_update_time, 0, this);
      }
    }
    // Set even when nothing was requested; the 7.5 s test in onLocationChanged measures from here.
    request_time_m = System.currentTimeMillis();
  }

  @Override
  public void onLocationChanged(Location location) {
    MyLogger.output("LocationGetter.onLocationChanged()");
    if ( location != null ) {
      long current_time = System.currentTimeMillis();

      String format_string = "                                   -- %s [%s]";
      MyLogger.output(String.format(format_string, "provider", location.getProvider()));
      MyLogger.output(String.format(format_string, "accuracy", String.valueOf(location.getAccuracy())));
      MyLogger.output(String.format(format_string, "request time", String.valueOf(request_time_m)));
      MyLogger.output(String.format(format_string, "current time", String.valueOf(current_time)));
      MyLogger.output(String.format(format_string, "latitude", String.valueOf(location.getLatitude())));
      MyLogger.output(String.format(format_string, "longitude", String.valueOf(location.getLongitude())));
      // Every fix is logged, not just the best one.
      logLocation(location);
      if (last_location_m == null) {
        last_location_m = location;
      }
      else if (isBetterLocation(location, last_location_m)) {
          last_location_m = location;
      }
      // Ends the pulse early only once 7.5 s have passed and the best fix is within 25 m. Before
      // that, fixes are only collected, so a better one can still arrive.
      if (request_time_m + Constants.LOCATION_CHECK_TIMEOUT < current_time && last_location_m.getAccuracy() <= 25) {
        heartbeat_m.onTerminatePulse();
      }
    }
  }

  @Override
  public void onProviderEnabled(String s) {
  }

  @Override
  public void onProviderDisabled(String s) {
  }

  @Override
  public void onStatusChanged(String s, int i, Bundle bundle) {
    MyLogger.output(String.format("LocationGetter.onStatusChanged(%s)",s));
  }

  public void checkProgress() {
    // Same 25 m threshold as onLocationChanged. No elapsed-time test is needed, because this runs
    // from Heartbeat's 7.5 s timer.
    if (last_location_m != null && last_location_m.getAccuracy() <= 25) {
      heartbeat_m.onTerminatePulse();
    }
  }

  private void logLocation(Location location) {
    UtcOffset time = new UtcOffset();
    EventLocation evt = new EventLocation(time,
        location.getLatitude(),
        location.getLongitude(),
        location.getAccuracy(),
        location.getProvider(),
        heartbeat_m.getPulseId(),
        false);
    event_queues_m.addEvent(evt,"location");
  }

  /**
   * Called once per pulse from onTerminatePulse. Updates are removed before the best fix is handed
   * on.
   */
  public void cleanup() {
    MyLogger.output("LocationGetter.cleanup() -- ");
    int permission_check = ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    if (permission_check == PackageManager.PERMISSION_GRANTED) {
      if (location_manager_m != null) {
        location_manager_m.removeUpdates(this);
      }
    }
    boolean has_location = false;
    if (last_location_m != null) {
      has_location = true;
      // Nothing is passed on when no fix arrived during the pulse.
      location_listener_m.setLocation(last_location_m);
    }
    MyLogger.output(String.format("                            -- location obtained [%s]", has_location ? "true" : "false"));
  }


  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   * @param currentBestLocation  The current Location fix, to which you want to compare the new one
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    boolean retval;

    if (currentBestLocation == null) {
        // A new location is always better than no location
      retval = true;
    }
    else {
        // Check whether the new location fix is newer or older
      long timeDelta = location.getTime() -currentBestLocation.getTime();
      boolean isSignificantlyNewer = timeDelta>TWO_MINUTES;
      boolean isSignificantlyOlder = timeDelta< -TWO_MINUTES;
      boolean isNewer = timeDelta > 0;


      // If it's been more than two minutes since the current location, use the new location
      // because the user has likely moved
      if (isSignificantlyNewer) {
        retval = true;
      }
      // If the new location is more than two minutes older, it must be worse
      else if (isSignificantlyOlder) {
        retval = false;
      }

        // Check whether the new location fix is more or less accurate
      else {
        // The cast truncates toward zero. For example, 10.9 against 10.0 gives 0, so sub-metre
        // differences count as equal accuracy.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: a new 250 m fix against a best of 40 m gives 210, which counts as significantly
        // less accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            retval = true;
        }
        else if (isNewer && !isLessAccurate) {
            retval = true;
        }
        else {
            // A newer but up to 200 m less accurate fix is taken only from the same provider, so a
            // coarse network fix does not replace a GPS one.
            retval = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
      }
    }
    return retval;
  }

  /** Checks whether two providers are the same */
  private boolean isSameProvider(String provider1, String provider2) {
    boolean retval;
    // Two null providers count as the same.
    if (provider1 == null) {
      retval = provider2 == null;
    }
    else {
      retval = provider1.equals(provider2);
    }
    return retval;
  }


}
