/*
 * Orders events by epoch milliseconds and, within the same millisecond, by time atom index.
 */
package com.rensanix.carpool.internal;

public class OrderedTimestamp implements Comparable {
    long epoch_ms_m;
    int time_atom_index_m;

    public OrderedTimestamp(long epoch_ms, int time_atom_index) {
        this.epoch_ms_m = epoch_ms;
        this.time_atom_index_m = time_atom_index;
    }

    @Override
    public int compareTo(Object xo) {
        OrderedTimestamp x = (OrderedTimestamp) xo;
        int i;
        if (this.epoch_ms_m >= x.epoch_ms_m)
            if (this.epoch_ms_m > x.epoch_ms_m) {
                i = 1;
            }
            else if (this.time_atom_index_m >= x.time_atom_index_m)
                if (this.time_atom_index_m > x.time_atom_index_m) {
                    i = 1;
                } else {
                    i = 0;
                }
            else
                i = -1;
        else
            i = -1;
        return i;
    }
}
