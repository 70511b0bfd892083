/*
 * Drives the tracking service on a simulated device under Robolectric and checks three jobs: its
 * periodic pulse, its log file and its saved state. running() gives a launched device whose email
 * was stored beforehand, so the pulse alarm exists. pulseWithFix() empties the event queues,
 * advances the main looper, fires the pulse and feeds one GPS fix. Each pulse test then advances
 * the looper further and reads the screen, the next alarm time and the queued events. Queued
 * events are read with setCheckpoint(), which returns them as a JSON string keyed by event type
 * and leaves the queues empty.
 */
package com.rensanix.carpool;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 13 and 14: the pulse, the log file and the saved service state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Intent action of the pulse alarm; device.alarm and fireAlarm look the alarm up by this
     * string, and the process test broadcasts it directly.
     */
    static final String PULSE = "com.rensanix.carpool.PULSE_ALARM";

    /** A registered app: the email was saved before, so the service sets its alarms at once. */
    CarpoolDevice running() {
        CarpoolDevice device = new CarpoolDevice(true);
        // The state object itself is discarded; only the stored email matters, and the service
        // reads it when launch starts the service.
        new TrackingServiceSavableState().setEmail(CarpoolDevice.ACCOUNT);
        device.launch(true);
        return device;
    }

    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void after(long ms) {
        // Advances Robolectric's paused main looper, running every task and delayed message due in
        // that span, so the pulse's waits pass without real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A second on, the pulse alarm goes off and the device delivers a fix; the queue is emptied
     * first. Gives the time the pulse alarm was set for before.
     */
    static long pulseWithFix(CarpoolDevice device, float accuracy) {
        // The return value is dropped: this discards the events queued by launch, so later
        // checkpoints hold only the pulse's events.
        device.service().event_queues_m.setCheckpoint();
        // Read before firing, so callers can check that the pulse armed its successor later than
        // this time.
        long first_alarm = device.alarm(PULSE).getTriggerAtMs();
        LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
        after(1000);
        device.fireAlarm(PULSE);
        // Simulated after the alarm fires, so a location listener the pulse registered receives
        // the fix.
        shadowOf(lm).simulateLocation(fix(12.5, 34.25, accuracy));
        return first_alarm;
    }

    @Test
    public void pulseQueuesEventsAndShowsTheBestFix() {
        CarpoolDevice device = running();
        long first_alarm = pulseWithFix(device, 10);
        // With a 10 m fix, 7.5 s is enough for the pulse to finish; the status line then shows
        // latitude and longitude, and a clock time on a second line.
        after(7500);

        String shown = ((TextView) device.activity().findViewById(R.id.statusLocation)).getText().toString();
        assertTrue(shown, shown.matches("12\\.5, 34\\.25\n\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(device.alarm(PULSE).getTriggerAtMs() > first_alarm);
        String queued = device.service().event_queues_m.setCheckpoint();
        // Exactly one pulse event, packed as one string in a JSON array.
        assertTrue(queued, queued.matches(".*\"pulse\":\\[\"[^\"]+\"\\].*"));
        // The logged fix and the pulse's best fix.
        assertTrue(queued, queued.matches(".*\"loc\":\\[\"[^\"]+\",\"[^\"]+\"\\].*"));
    }

    @Test
    public void pulseWithoutAFixWithin25MetresRunsTo15Seconds() {
        CarpoolDevice device = running();
        // At 80 m the fix is worse than 25 m, so the pulse keeps waiting: at 7.5 s no latest
        // location is set, and at 15 s the pulse ends and takes the 80 m fix.
        pulseWithFix(device, 80);

        after(7500);
        assertTrue(device.service().getLatestLocation() == null);
        after(7500);
        assertEquals(12.5, device.service().getLatestLocation().getLatitude(), 0);
    }

    @Test
    public void pulseWithTrackingOffOnlySetsTheNextAlarm() {
        CarpoolDevice device = running();
        // With tracking off, the pulse still queues a pulse event and arms the next alarm, but it
        // queues no location and the status line shows the tracking-off string.
        device.service().setTrackingState(false);
        long first_alarm = pulseWithFix(device, 10);
        after(15000);

        assertTrue(device.alarm(PULSE).getTriggerAtMs() > first_alarm);
        String queued = device.service().event_queues_m.setCheckpoint();
        assertTrue(queued, queued.contains("\"pulse\""));
        assertFalse(queued, queued.contains("\"loc\""));
        assertEquals(device.activity().getString(R.string.default_tsloc_off),
                ((TextView) device.activity().findViewById(R.id.statusLocation)).getText().toString());
    }

    @Test
    public void alarmsOfAnotherProcessAreIgnored() {
        CarpoolDevice device = running();
        device.service().event_queues_m.setCheckpoint();
        // The pid extra is one more than the service's own, so the broadcast counts as another
        // process's alarm; the "{}" checkpoint shows nothing was queued.
        device.app.sendBroadcast(new Intent(PULSE).putExtra("tracking_service_pid", device.service().getPid() + 1));
        CarpoolDevice.idle();
        assertEquals("{}", device.service().event_queues_m.setCheckpoint());
    }

    @Test
    public void messagesGoToTheDaysLogFile() throws Exception {
        new CarpoolDevice(true);
        MyLogger.output("a message for the log");

        File log = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.rensanix.carpool/logs/" + MyLogger.getLogfileName(0));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The written line carries a bracketed prefix, then " -- ", then the message.
        assertTrue(text, text.contains("] -- a message for the log"));
    }

    @Test
    public void savedStateSurvivesANewService() {
        new CarpoolDevice(true);
        // Built and created without launch, so only the service's creation runs, with no activity.
        ServiceController<TrackingService> first = Robolectric.buildService(TrackingService.class).create();
        first.get().setEmail(CarpoolDevice.ACCOUNT);
        first.get().setTrackingState(false);
        String install_id = first.get().getAppInstallId();
        // The first service is destroyed before the second is built, so the values the second
        // reports come from saved state and not from a live instance.
        first.destroy();

        TrackingService second = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(CarpoolDevice.ACCOUNT, second.getEmail());
        assertFalse(second.isTracking());
        // The install id is read back unchanged, not made anew.
        assertEquals(install_id, second.getAppInstallId());
    }
}
