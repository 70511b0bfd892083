/*
 * Captures the current instant in UTC as epoch milliseconds, plus a time atom that orders instants
 * read within the same millisecond. The constructor is private, so instances come only from
 * Builder.build() or clone(). build() compares each new reading with a shared static record of the
 * last millisecond and its atom, holding that record's lock, and wraps the lock with
 * keepAwake(true) and keepAwake(false). The calendar getters report UTC fields, with month shifted
 * to 1–12.
 */
package com.rensanix.carpool.internal;

import com.rensanix.carpool.MyApplication;

import java.util.Calendar;
import java.util.TimeZone;

public class UtcNow implements Cloneable {

    Calendar cal_m = Calendar.getInstance();
    long epoch_elapsed_ms_m;
    byte time_atom_index_m;

    private UtcNow() {
        cal_m = Calendar.getInstance();
        cal_m.setTimeZone(TimeZone.getTimeZone("UTC"));
        epoch_elapsed_ms_m = cal_m.getTimeInMillis();
        time_atom_index_m = 0;
    }

    @Override
    public Object clone() {
        // The clone's calendar is set to the copied epoch, so its fields report the same instant.
        UtcNow val = new UtcNow();
        val.cal_m = Calendar.getInstance();
        val.cal_m.setTimeZone(TimeZone.getTimeZone("UTC"));
        val.cal_m.setTimeInMillis(epoch_elapsed_ms_m);
        val.epoch_elapsed_ms_m = epoch_elapsed_ms_m;
        val.time_atom_index_m = time_atom_index_m;
        return val;
    }

    public byte timeAtom() {
        return time_atom_index_m;
    }

    public long epochElapsedMs() {
        return epoch_elapsed_ms_m;
    }

    public int year() { return cal_m.get(Calendar.YEAR); }
    public int month() { return cal_m.get(Calendar.MONTH)+1; }
    public int day() { return cal_m.get(Calendar.DAY_OF_MONTH); }
    public int hour() { return cal_m.get(Calendar.HOUR_OF_DAY); }
    public int minute() { return cal_m.get(Calendar.MINUTE); }
    public int second() { return cal_m.get(Calendar.SECOND); }
    public int millisecond() { return cal_m.get(Calendar.MILLISECOND); }

    public static class Builder {

        /**
         * Holds the last millisecond seen and the atom given within it. It is created when the
         * class loads, so a build() in that same millisecond gets atom 1.
         */
        final static UtcNow prev_s = new UtcNow();

        public static UtcNow build() {
            MyApplication.keepAwake(true, "UtcNow.SyncBlock");
            UtcNow now;
            synchronized (prev_s) {
                now = new UtcNow();

                // Instants created within the same millisecond are ordered by an increasing time atom
                if (now.epochElapsedMs() == prev_s.epochElapsedMs()) {
                    // Example: after a build at ms 999, two builds at ms 1000 get atoms 0 and 1,
                    // and a later build at ms 1001 resets to atom 0.
                    ++prev_s.time_atom_index_m;
                    now.time_atom_index_m = prev_s.time_atom_index_m;
                } else {
                    prev_s.epoch_elapsed_ms_m = now.epoch_elapsed_ms_m;
                    prev_s.time_atom_index_m = 0;
                }
            }

            MyApplication.keepAwake(false, "UtcNow.SyncBlock");

            return now;
        }

    }
}
