/*
 * Pairs a UTC instant taken from UtcNow with a time zone's offset in milliseconds and the
 * instant's time atom; the zone is the default one unless a zone is passed in. Every constructor
 * goes through init. init splits the UtcNow into calendar fields and reads them twice, once as UTC
 * and once as the zone's wall time, and stores the difference as the offset.
 */
package com.rensanix.carpool.internal;

import java.util.Calendar;
import java.util.TimeZone;

public class UtcOffset implements Cloneable {

    long epoch_elapsed_ms_m; // epoch time at UTC
    int local_offset_ms_m; // local offset from UTC in ms
    /**
     * Copied from the UtcNow, so offsets built from the same millisecond keep their creation
     * order.
     */
    byte time_atom_m;

    public UtcOffset() {
        UtcNow now = UtcNow.Builder.build();
        TimeZone tz_local = TimeZone.getDefault();
        init(now, tz_local);
    }

    public UtcOffset(UtcNow now) {
        TimeZone tz_local = TimeZone.getDefault();
        init(now, tz_local);
    }

    public UtcOffset(UtcNow now, TimeZone tz) {
        init(now, tz);
    }

    @Override
    public Object clone() {
        // The no-arg constructor runs UtcNow.Builder.build(), which advances the shared
        // last-millisecond record. The copied fields then overwrite what it set.
        UtcOffset val = new UtcOffset();
        val.epoch_elapsed_ms_m = epoch_elapsed_ms_m;
        val.local_offset_ms_m = local_offset_ms_m;
        val.time_atom_m = time_atom_m;
        return val;
    }

    public long epochElapsedMs() {
        return epoch_elapsed_ms_m;
    }

    public int localOffsetMs() {
        return local_offset_ms_m;
    }

    public byte timeAtom() {
        return time_atom_m;
    }

    private void init(UtcNow now, TimeZone tz_local) {
        init(now.year(), now.month(), now.day(), now.hour(), now.minute(), now.second(), now.millisecond(), now.timeAtom(), tz_local);
    }

    private void init(int year, int month, int day, int hour, int minute, int second, int millisecond, byte time_atom, TimeZone tz_local) {

        TimeZone tz_utc = TimeZone.getTimeZone("UTC");

        Calendar utc = Calendar.getInstance();
        utc.clear();
        utc.setTimeZone(tz_utc);
        utc.set(year, month-1, day, hour, minute, second);
        utc.set(Calendar.MILLISECOND, millisecond);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.setTimeZone(tz_local);
        local.set(year, month-1, day, hour, minute, second);
        local.set(Calendar.MILLISECOND, millisecond);
        long utcMillisecondsSinceEpoch = utc.getTimeInMillis();
        long localMillisecondsSinceEpoch = local.getTimeInMillis();
        // Positive east of UTC: in a UTC+2 zone the same fields read locally give an epoch
        // 7,200,000 ms earlier, so the offset is +7,200,000. The offset is taken at the local time
        // that shows the same fields as the UTC instant.
        long tzDelta_l = utcMillisecondsSinceEpoch - localMillisecondsSinceEpoch;
        // The offset is stored as an int, so a delta above Integer.MAX_VALUE is rejected before
        // the cast.
        if (tzDelta_l > 0x7FFFFFFFL) {
            throw new RuntimeException("Unexpectedly large time zone delta");
        }
        int tzDelta = (int) tzDelta_l;
        epoch_elapsed_ms_m = utcMillisecondsSinceEpoch;
        local_offset_ms_m = tzDelta;
        time_atom_m = time_atom;
    }
}
