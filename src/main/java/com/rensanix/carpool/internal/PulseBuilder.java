/*
 * Collects the device state flags and the pulse id that an EventPulse packs.
 */
package com.rensanix.carpool.internal;

public class PulseBuilder {
    /**
     * The flags stay false until their setters run, so a fresh builder reports tracking as
     * disabled.
     */
    boolean airplane_mode_m;
    boolean location_providers_m;
    boolean app_tracking_m;
    String pulse_id_m;

    public PulseBuilder(String pulse_id) {
        this.pulse_id_m = pulse_id;
    }

    public void setAirplaneMode(boolean b) {
        this.airplane_mode_m = b;
    }

    public void setLocationProviders(boolean b) {
        this.location_providers_m = b;
    }

    public void setAppIsTracking(boolean b) {
        this.app_tracking_m = b;
    }

    /**
     * All three conditions must hold; with airplane mode on, this is false whatever the other
     * flags are.
     */
    public boolean isTrackingEnabled() {
        return !airplane_mode_m && location_providers_m && app_tracking_m;
    }

    public boolean isAirplaneMode() {
        return airplane_mode_m;
    }

    public boolean hasLocationProvider() {
        return location_providers_m;
    }

    public boolean isAppTracking() {
        return app_tracking_m;
    }

    public String getPulseId() {
        return pulse_id_m;
    }
}
