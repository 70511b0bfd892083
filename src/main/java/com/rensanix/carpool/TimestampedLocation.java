/*
 * Holds a latitude, a longitude and a timestamp behind plain getters; the two-argument constructor
 * takes the timestamp from UtcNow's epochElapsedMs when it is created.
 */
package com.rensanix.carpool;

import com.rensanix.carpool.internal.UtcNow;

public class TimestampedLocation {
  double latitude_m;
  double longitude_m;
  long timestamp_m;

  public TimestampedLocation(double latitude, double longitude, long timestamp) {
    latitude_m = latitude;
    longitude_m = longitude;
    timestamp_m = timestamp;
  }
  public TimestampedLocation(double latitude, double longitude) {
    UtcNow now = UtcNow.Builder.build();
    latitude_m = latitude;
    longitude_m = longitude;
    timestamp_m = now.epochElapsedMs();
  }


  public double getLatitude() {
    return latitude_m;
  }

  public double getLongitude() {
    return longitude_m;
  }

  public long getTimestamp() {
    return timestamp_m;
  }
}
