/*
 * Tests the event store's internals. They cover eviction in LocationEventManager and
 * SystemEventManager when full, the ordering of OrderedTimestamp, rising UtcNow atoms within one
 * millisecond, UtcOffset's local offset, and each event's packed bytes. pack() gives Base64 text.
 * unpacked() decodes it into a stream that header() and string() read in the order the fields were
 * written, and in.available() == 0 proves that no bytes are left over.
 */
package com.rensanix.carpool.internal;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The event store's rules: eviction, priorities, checkpoints, time atoms and packed bytes. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Sets UtcOffset's fields directly, so each event has a known epoch time and atom 0, and the
     * expected dumpEvents text can be built from the times alone.
     */
    static EventEchoString at(long epoch_ms) {
        UtcOffset time = new UtcOffset();
        time.epoch_elapsed_ms_m = epoch_ms;
        time.time_atom_m = 0;
        return new EventEchoString(time, "at " + epoch_ms);
    }

    static DataInputStream unpacked(EventGeneric event) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Base64.decode(event.pack(), Base64.NO_WRAP)));
    }

    /**
     * Against a plain model: on filling, the event whose neighbours lie closest together goes.
     * Gaps are distinct powers of two, so no two weights tie.
     */
    @Test
    public void locationManagerEvictsTheEventOfTheDensestStretch() {
        // A fixed seed makes the shuffles, and so the insertion orders, the same on every run.
        Random random = new Random(7);
        for (int capacity : new int[]{3, 5, 9}) {
            List<Long> gaps = new ArrayList<>();
            for (int i = 0; i < 40; i++) gaps.add(1L << i);
            Collections.shuffle(gaps, random);
            List<Long> times = new ArrayList<>();
            long t = 1000;
            // Times rise from 1000 by the shuffled gaps; for example, gaps 4, 1 and 2 give 1004,
            // 1005 and 1007.
            for (long gap : gaps) times.add(t += gap);
            // Shuffled again, so the manager receives events out of time order and must keep them
            // sorted itself.
            Collections.shuffle(times, random);

            LocationEventManager manager = new LocationEventManager(capacity);
            List<Long> model = new ArrayList<>();
            for (long time : times) {
                manager.addEvent(at(time));
                model.add(time);
                Collections.sort(model);
                // The model evicts on reaching capacity, so the manager is expected to hold at
                // most capacity minus one events after each add. The evicted event is the interior
                // one with the smallest span to its two neighbours; the first and last are never
                // removed. Example: 1004, 1005, 1007, 1011 gives spans 3 and 6, so 1005 goes.
                if (model.size() == capacity) {
                    int lightest = 1;
                    for (int i = 2; i < model.size() - 1; i++) {
                        if (model.get(i + 1) - model.get(i - 1) < model.get(lightest + 1) - model.get(lightest - 1)) {
                            lightest = i;
                        }
                    }
                    model.remove(lightest);
                }
                StringBuilder expected = new StringBuilder();
                for (long m : model) expected.append(expected.length() == 0 ? "" : " ").append(m);
                // dumpEvents lists the kept epoch times in ascending order, separated by single
                // spaces.
                assertEquals(expected.toString(), manager.dumpEvents());
                assertEquals(model.size(), manager.eventCount());
                assertEquals(model.size(), manager.getLogEventList().size());
            }
            // After clear the manager is empty and takes events again.
            manager.clear();
            assertEquals("", manager.dumpEvents());
            manager.addEvent(at(5));
            assertEquals("5", manager.dumpEvents());
        }
    }

    @Test
    public void systemManagerWhenFullReplacesOnlyALowerPriority() {
        SystemEventManager manager = new SystemEventManager(2);
        EventPulse pulse = new EventPulse(new PulseBuilder("p"));
        EventEchoString echo = new EventEchoString("e");
        EventLocation location = new EventLocation(new UtcOffset(), 1, 2, 3, "gps", "p", true);
        manager.addEvent(pulse);
        manager.addEvent(echo);
        // Pulse and echo fill both slots. The location event then displaces the pulse, so a pulse
        // ranks lower. The second pulse and the second echo rank no higher than what is kept, and
        // both are turned away.
        manager.addEvent(location);
        manager.addEvent(new EventPulse(new PulseBuilder("q")));
        manager.addEvent(new EventEchoString("same priority as the head"));

        List<EventGeneric> kept = manager.getLogEventList();
        assertEquals(2, kept.size());
        assertTrue(kept.contains(echo) && kept.contains(location));
    }

    @Test
    public void orderedTimestampsOrderByTimeThenAtom() {
        // The same millisecond lets the atom decide, and the results are exactly -1, 1 and 0, not
        // just their signs.
        assertEquals(-1, new OrderedTimestamp(1000, 2).compareTo(new OrderedTimestamp(1000, 3)));
        assertEquals(1, new OrderedTimestamp(1000, 3).compareTo(new OrderedTimestamp(1000, 2)));
        assertEquals(0, new OrderedTimestamp(1000, 3).compareTo(new OrderedTimestamp(1000, 3)));
        // A later millisecond wins whatever the atom: 1000 with atom 9 comes before 1001 with atom
        // 0.
        assertEquals(-1, new OrderedTimestamp(1000, 9).compareTo(new OrderedTimestamp(1001, 0)));
        assertEquals(1, new OrderedTimestamp(1001, 0).compareTo(new OrderedTimestamp(1000, 9)));
    }

    @Test
    public void instantsOfOneMillisecondGetRisingAtoms() {
        UtcNow previous = UtcNow.Builder.build();
        int shared = 0;
        // 2000 builds in a row make a shared millisecond likely; the assertion after the loop
        // requires at least one.
        for (int i = 0; i < 2000; i++) {
            UtcNow now = UtcNow.Builder.build();
            if (now.epochElapsedMs() == previous.epochElapsedMs()) {
                // Within one millisecond, each new instant's atom is one more than the last.
                assertEquals(previous.timeAtom() + 1, now.timeAtom());
                shared++;
            } else {
                assertTrue(now.epochElapsedMs() > previous.epochElapsedMs());
                // The atom starts again at 0 whenever the millisecond advances.
                assertEquals(0, now.timeAtom());
            }
            previous = now;
        }
        assertTrue(shared > 0);
    }

    @Test
    public void utcOffsetKeepsTheInstantAndGivesTheLocalOffset() {
        UtcNow now = UtcNow.Builder.build();
        // Fixed GMT zones have no daylight rule, so each offset is exact whatever the instant.
        UtcOffset east = new UtcOffset(now, TimeZone.getTimeZone("GMT+02:00"));
        UtcOffset west = new UtcOffset(now, TimeZone.getTimeZone("GMT-05:30"));
        assertEquals(now.epochElapsedMs(), east.epochElapsedMs());
        assertEquals(now.timeAtom(), east.timeAtom());
        assertEquals(2 * 3600 * 1000, east.localOffsetMs());
        // -5:30 is -(5*3600 + 1800) * 1000 = -19,800,000 ms.
        assertEquals(-(5 * 3600 + 1800) * 1000, west.localOffsetMs());
    }

    /** Every event starts with the 13-byte header: epoch ms, time atom, local offset. */
    static void header(DataInputStream in, EventGeneric event) throws Exception {
        // An 8-byte long, a 1-byte atom and a 4-byte int make the 13 bytes that the later checks
        // skip.
        assertEquals(event.epochElapsedMs(), in.readLong());
        assertEquals(event.getTimeAtom(), in.readByte());
        assertEquals(event.localOffsetMs(), in.readInt());
    }

    static String string(DataInputStream in) throws Exception {
        // A string is one unsigned length byte followed by that many UTF-8 bytes, so it holds at
        // most 255 bytes.
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    @Test
    public void eventsPackTheirHeaderAndPayload() throws Exception {
        EventEchoString echo = new EventEchoString("héllo");
        DataInputStream in = unpacked(echo);
        header(in, echo);
        // "héllo" is 5 characters but 6 UTF-8 bytes; the length byte counts bytes.
        assertEquals("héllo", string(in));
        assertEquals(0, in.available());

        StringBuilder long_text = new StringBuilder();
        for (int i = 0; i < 300; i++) long_text.append('x');
        in = unpacked(new EventEchoString(long_text.toString()));
        in.skipBytes(13);
        // 300 ASCII characters are cut to 255, the most one length byte can hold.
        assertEquals(255, string(in).length());
        assertEquals(0, in.available());

        // The null sixth argument is packed as the string "unknown".
        EventLocation location = new EventLocation(new UtcOffset(), 12.5, -34.25, 8.0, "gps", null, true);
        in = unpacked(location);
        header(in, location);
        assertEquals(12.5, in.readDouble(), 0);
        assertEquals(-34.25, in.readDouble(), 0);
        assertEquals(8.0, in.readDouble(), 0);
        assertEquals("gps", string(in));
        assertEquals("unknown", string(in));
        // The final true is packed as the byte 1.
        assertEquals(1, in.readByte());
        assertEquals(0, in.available());

        PulseBuilder pb = new PulseBuilder("pulse-1");
        pb.setLocationProviders(true);
        pb.setAppIsTracking(true);
        EventPulse pulse = new EventPulse(pb);
        in = unpacked(pulse);
        header(in, pulse);
        // The pulse payload is four flag bytes, then the id string; with location providers and
        // tracking set, the flags read 0, 1, 1, 1.
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals("pulse-1", string(in));
        // The same event is packed again after only the builder changed, and the output differs:
        // airplane mode turns the first flag to 1 and the fourth to 0.
        pb.setAirplaneMode(true);
        in = unpacked(pulse);
        in.skipBytes(13);
        assertEquals(1, in.readByte());
        in.skipBytes(2);
        assertEquals(0, in.readByte());
    }
}
