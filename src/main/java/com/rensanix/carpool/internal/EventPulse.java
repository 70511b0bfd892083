/*
 * Snapshots device tracking status from a PulseBuilder as an event, packed as four flag bytes and
 * then the length-prefixed pulse id.
 */
package com.rensanix.carpool.internal;

import java.io.DataOutputStream;
import java.io.IOException;

public class EventPulse extends EventGeneric {
    @Override
    public String getEventType() {
        return "pulse";
    }

    @Override
    public int getEventPriority() {
        return PRIORITY_PULSE;
    }

    /**
     * The builder is read only at pack time, so changes made to it before packing appear in the
     * output.
     */
    PulseBuilder pulse_builder_m;

    public EventPulse(PulseBuilder pulse_builder) {
        this.pulse_builder_m = pulse_builder;
    }

    public EventPulse(UtcOffset utc_offset, PulseBuilder pulse_builder) {
        super(utc_offset);
        this.pulse_builder_m = pulse_builder;
    }

    @Override
    protected void setPackerData(DataOutputStream data_output_stream) throws IOException {
        data_output_stream.writeByte((pulse_builder_m.isAirplaneMode()) ? 1 : 0);
        data_output_stream.writeByte((pulse_builder_m.hasLocationProvider()) ? 1 : 0);
        data_output_stream.writeByte((pulse_builder_m.isAppTracking()) ? 1 : 0);
        // This derived flag is 1 only when airplane mode is off, a location provider exists and
        // the app is tracking.
        data_output_stream.writeByte((pulse_builder_m.isTrackingEnabled()) ? 1 : 0);
        super.setPackerString(data_output_stream, pulse_builder_m.getPulseId());
    }
}
