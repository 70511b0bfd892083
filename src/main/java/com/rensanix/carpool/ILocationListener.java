/*
 * Callback that receives the single best Location chosen by a getter.
 */
package com.rensanix.carpool;

import android.location.Location;

public interface ILocationListener {
    void setLocation(Location location);
}
