/*
 * Unit tests for three rules beneath the tracking service: checkpointing in EventQueues,
 * LocationGetter.isBetterLocation, and how RemoteAction.onPostExecute routes a response. Each test
 * builds its objects directly rather than running the service. The routing test uses Probe, a
 * RemoteAction whose hooks append to a shared list, with a callback appending last, so the list
 * records the order of the calls.
 */
package com.rensanix.carpool;

import android.location.Location;
import android.os.Bundle;

import com.rensanix.carpool.internal.EventEchoString;
import com.rensanix.carpool.internal.EventLocation;
import com.rensanix.carpool.internal.EventPulse;
import com.rensanix.carpool.internal.PulseBuilder;
import com.rensanix.carpool.internal.UtcOffset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the service's jobs: event checkpoints, the best fix, and response routing. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    /**
     * Only the latitude varies, so two location events built here are distinct; the other
     * arguments are longitude 2, accuracy 3 and provider "gps".
     */
    static EventLocation location(double latitude) {
        return new EventLocation(new UtcOffset(), latitude, 2, 3, "gps", "p", false);
    }

    @Test
    public void checkpointGroupsByTypeAndResetPutsEachTypeBack() throws Exception {
        EventQueues queues = new EventQueues();
        queues.addEvent(new EventEchoString("one"), EventQueues.ECHO_QUEUE);
        queues.addEvent(new EventPulse(new PulseBuilder("p")), EventQueues.SYSTEM_QUEUE);
        queues.addEvent(location(1), EventQueues.LOCATION_QUEUE);
        queues.addEvent(location(4), EventQueues.LOCATION_QUEUE);
        // An echo event in the system queue goes back by its type, to the echo queue.
        queues.addEvent(new EventEchoString("two"), EventQueues.SYSTEM_QUEUE);
        // An unknown queue name drops the event: the checkpoint later holds two echo events, "one"
        // and "two", not three.
        queues.addEvent(new EventEchoString("lost"), "nowhere");

        // Moves every queued event into one staged JSON object keyed by type, and empties all
        // three managers.
        String staged = queues.setCheckpoint();
        JSONObject json = new JSONObject(staged);
        // Three keys, echo, pulse and loc; the loc array holds both location events.
        assertEquals(3, json.length());
        assertEquals(2, json.getJSONArray("echo").length());
        assertEquals(1, json.getJSONArray("pulse").length());
        assertEquals(2, json.getJSONArray("loc").length());
        assertEquals(0, queues.location_event_manager_m.eventCount() + queues.system_event_manager_m.eventCount()
                + queues.echo_event_manager_m.eventCount());

        // Reset returns the staged events to their managers by type: 2 to location, 2 to echo and
        // the pulse to system.
        queues.resetCheckpoint();
        assertEquals(2, queues.location_event_manager_m.eventCount());
        assertEquals(2, queues.echo_event_manager_m.eventCount());
        assertEquals(1, queues.system_event_manager_m.eventCount());
        // Only the length is compared; the same events staged again give a string of the same
        // length.
        assertEquals(staged.length(), queues.setCheckpoint().length());
        // A new checkpoint drops what was staged before and not put back.
        assertEquals("{}", queues.setCheckpoint());
        // Reset restores only the latest staging, which was empty, so the events of the first
        // checkpoint are gone.
        queues.resetCheckpoint();
        assertEquals("{}", queues.setCheckpoint());
    }

    static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void betterLocationWeighsAgeAccuracyAndProvider() {
        // Built with nulls; these comparisons reach none of the getter's collaborators.
        LocationGetter getter = new LocationGetter(null, null, null);
        long t = 10_000_000L;
        Location best = fix("gps", t, 40);
        // Any fix beats having none.
        assertTrue(getter.isBetterLocation(best, null));
        // More than two minutes newer wins whatever its accuracy; more than two minutes older loses.
        assertTrue(getter.isBetterLocation(fix("network", t + 120_001, 2000), best));
        assertFalse(getter.isBetterLocation(fix("gps", t - 120_001, 1), best));
        // Within two minutes, more accuracy wins: 30 m beats 40 m, though the fix is a second
        // older and from another provider.
        assertTrue(getter.isBetterLocation(fix("network", t - 1000, 30), best));
        // A second newer and 0.9 m worse still wins, even from another provider; this small a
        // difference does not count as less accurate.
        assertTrue(getter.isBetterLocation(fix("network", t + 1000, 40.9f), best));
        // Same time, same accuracy, different provider: not better, so a tie keeps the current
        // fix.
        assertFalse(getter.isBetterLocation(fix("network", t, 40), best));
        // Newer and less accurate: only from the same provider and by 200 m at most.
        assertTrue(getter.isBetterLocation(fix("gps", t + 1000, 240), best));
        assertFalse(getter.isBetterLocation(fix("network", t + 1000, 240), best));
        assertFalse(getter.isBetterLocation(fix("gps", t + 1000, 241), best));
    }

    /** Records which handler a response reached. */
    static class Probe extends RemoteAction {
        /**
         * The list is shared with the test, so each hook's entry lands where the test inspects it.
         */
        final List<String> calls;

        Probe(List<String> calls) {
            super(new Bundle());
            this.calls = calls;
        }

        protected String getUrl() {
            return Constants.RAILS_API_ADDRESS;
        }

        protected void onHttpSuccess(RemoteActionDataPacket response) {
            calls.add("success " + response.code());
        }

        @Override
        protected void onHttpFailure(RemoteActionDataPacket response) {
            // Prints "null" when the packet or its code is null; status 600 expects this same
            // output.
            calls.add("failure " + (response == null ? "null" : response.code()));
        }

        protected void onFinally() {
            calls.add("finally");
        }
    }

    @Test
    public void responsesAreRoutedByStatusThenFinallyThenCallback() {
        new CarpoolDevice(true);
        final List<String> calls = new ArrayList<>();
        // 200 and 299 go to success, while 302, 404 and 503 go to failure with their code; 600 and
        // a missing packet reach failure with "null".
        Object[][] cases = {{200, "success 200"}, {299, "success 299"}, {302, "failure 302"},
                {404, "failure 404"}, {503, "failure 503"}, {600, "failure null"}, {null, "failure null"}};
        for (Object[] c : cases) {
            calls.clear();
            Probe probe = new Probe(calls);
            probe.setCallback(new RemoteActionCallback() {
                public void onComplete() {
                    calls.add("callback");
                }
            });
            // Called directly with a ready packet, or with null for the last case, so no request
            // is made.
            probe.onPostExecute(c[0] == null ? null
                    : new RemoteActionDataPacket("", (Integer) c[0], new HashMap<String, String>()));
            // Exactly three calls per case, in a fixed order: one status hook, then onFinally,
            // then the callback.
            assertEquals(String.valueOf(c[0]), 3, calls.size());
            assertEquals(c[1], calls.get(0));
            assertEquals("finally", calls.get(1));
            assertEquals("callback", calls.get(2));
        }
    }
}
