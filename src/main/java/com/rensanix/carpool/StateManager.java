/*
 * Holds the UI state of the connection and the latest location and timestamp, and writes every
 * change straight into two TextViews of the owning MainActivity. Every setter ends in
 * notifyStatusLocation, which rebuilds the location text through getStatusLocation, so the view
 * shows the fields as they were at the last call. Coordinates and a UTC time appear only in
 * DATA_ACTIVE with both a location and a timestamp set; otherwise one of two string resources is
 * shown.
 */
package com.rensanix.carpool;

import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/* This is the UI state manager for the app. */

public class StateManager {

  /**
   * Each of the nine constants overrides getStateName with its own declared name, so the UNKNOWN
   * fallback on the base method is not reached by any of them.
   */
  public enum State {
    CONNECTING {
      @Override
      String getStateName() {
        return "CONNECTING";
      }
    },
    CONNECTED {
      @Override
      String getStateName() {
        return "CONNECTED";
      }
    },
    DATA_ACTIVE {
      @Override
      String getStateName() {
        return "DATA_ACTIVE";
      }
    },
    DATA_INACTIVE {
      @Override
      String getStateName() {
        return "DATA_INACTIVE";
      }
    },
    ACTIVATING {
      @Override
      String getStateName() {
        return "ACTIVATING";
      }
    },
    DEACTIVATING {
      @Override
      String getStateName() {
        return "DEACTIVATING";
      }
    },
    DISCONNECTING {
      @Override
      String getStateName() {
        return "DISCONNECTING";
      }
    },
    DISCONNECTED {
      @Override
      String getStateName() {
        return "DISCONNECTED";
      }
    },
    PREINIT {
      @Override
      String getStateName() {
        return "PREINIT";
      }
    };

    String getStateName() {
      return "UNKNOWN";
    }
  }
  /**
   * Set to PREINIT by the constructor; setState is the only method that changes it.
   */
  State state_m;

  /**
   * Both stay null until set; getStatusLocation needs both to be non-null before it shows
   * coordinates, and it reads the timestamp as epoch milliseconds.
   */
  Location location_m = null;
  Long timestamp_m = null;

  MainActivity main_activity_m;

  /**
   * The activity is kept for view lookups and string resources, so every setter touches its views
   * and must run where Android allows view access, the UI thread.
   */
  public StateManager(MainActivity main_activity) {
    main_activity_m = main_activity;
    state_m = State.PREINIT;
  }

  public void setState(State state) {
    // The message is logged before the assignment so it holds the old and the new state, e.g.
    // "StateManager.setState(CONNECTED -> DATA_ACTIVE)".
    String msg = String.format("StateManager.setState(%s -> %s)",state_m.getStateName(),state.getStateName());
    MyLogger.output(msg);

    state_m = state;
    // Clearing here keeps an old fix from showing again when the state returns to DATA_ACTIVE; the
    // text falls back to the "on" string until a new location and a new timestamp are both set.
    if(state == State.DATA_INACTIVE) {
      location_m = null;
      timestamp_m = null;
    }
    notifyStatusLocation();

    TextView tv = (TextView) main_activity_m.findViewById(R.id.statusStateManager);
    // An enum constant's toString gives its declared name, so the view reads e.g. "[DATA_ACTIVE]".
    tv.setText(String.format("[%s]", state_m.toString()));
  }

  private void notifyStatusLocation() {
    String s = getStatusLocation();
    TextView tv = (TextView) main_activity_m.findViewById(R.id.statusLocation);
    SpannableString spanString  = new SpannableString(s);

    // Both spans run over the whole text, so it renders bold and italic at once.
    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
    spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);

    tv.setText(spanString);
  }

  public String getStatusStateManager() {
    return state_m.getStateName();
  }

  public String getStatusLocation() {
    MyLogger.output("StateManager.getStatusLocation()");

    StringBuilder sb = new StringBuilder();
    // Example: with DATA_ACTIVE, latitude 47.6, longitude -122.3 and timestamp 0, the result is
    // "47.6, -122.3" and then "00:00:00" on a second line; with the timestamp still null it is the
    // "on" placeholder.
    if (state_m != State.DATA_ACTIVE) {
      sb.append(main_activity_m.getString(R.string.default_tsloc_off));
    } else if (location_m != null && timestamp_m != null) {
      String sLat = String.valueOf(location_m.getLatitude());
      String sLong = String.valueOf(location_m.getLongitude());
      sb.append(String.format("%s, %s\n", sLat,sLong));

      Calendar cal = Calendar.getInstance();
      // The Calendar only turns the millis into a Date; the formatter's own UTC zone is what fixes
      // the printed time.
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      cal.setTimeInMillis(timestamp_m);
      Date date = cal.getTime();
      SimpleDateFormat utc_format = new SimpleDateFormat("HH:mm:ss");
      utc_format.setTimeZone(TimeZone.getTimeZone("UTC"));
      sb.append(utc_format.format(date));
    } else {
      sb.append(main_activity_m.getString(R.string.default_tsloc_on));
    }
    MyLogger.output(String.format("StateManager.getStatusLocation(%s)",sb.toString()));
    return sb.toString();
  }

  public Location getLocation() {
    return location_m;
  }

  public void setLocation(double latitude, double longitude) {
    // The provider name is empty because the coordinates come in as plain numbers; only latitude
    // and longitude are set on this Location.
    Location location = new Location("");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location_m = location;
    notifyStatusLocation();
  }

  public void setLocation(Location location) {
    location_m = location;
    notifyStatusLocation();
  }

  public void setTimestamp(long timestamp) {
    timestamp_m = timestamp;
    notifyStatusLocation();
  }
}
