/*
 * Records one location fix as an event: latitude, longitude, accuracy, provider name, the pulse id
 * it belongs to, and a best-fix flag.
 */
package com.rensanix.carpool.internal;

import java.io.DataOutputStream;
import java.io.IOException;

public class EventLocation extends EventGeneric {
    @Override
    public String getEventType() {
        return "loc";
    }

    @Override
    public int getEventPriority() {
        return PRIORITY_LOCATION;
    }

    Double latitude_m;
    Double longitude_m;
    double accuracy_m;
    String provider_m;
    String pulse_id_m;
    byte is_best_m;

    public EventLocation(UtcOffset utc, double latitude, double longitude, double accuracy, String provider, String pulse_id, boolean is_best) {
        super(utc);
        this.latitude_m = latitude;
        this.longitude_m = longitude;
        this.accuracy_m = accuracy;
        this.provider_m = provider;
        // A null pulse id is stored as "unknown", so packing never has to encode a null id.
        if (pulse_id == null)
            this.pulse_id_m = "unknown";
        else
            this.pulse_id_m = pulse_id;
        this.is_best_m = (byte) (is_best ? 1 : 0);
    }

    @Override
    protected void setPackerData(DataOutputStream data_output_stream) throws IOException {
        if (latitude_m == null || longitude_m == null)
            throwUninitialized();
        // Layout after the header is three 8-byte doubles, then two length-prefixed strings
        // (provider, then pulse id), then one flag byte; provider must be non-null for
        // setPackerString.
        data_output_stream.writeDouble(latitude_m);
        data_output_stream.writeDouble(longitude_m);
        data_output_stream.writeDouble(accuracy_m);
        super.setPackerString(data_output_stream, provider_m);
        super.setPackerString(data_output_stream, pulse_id_m);
        data_output_stream.writeByte(is_best_m);
    }
}
