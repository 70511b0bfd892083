/*
 * Drives one periodic pulse. pulseWakeup stamps a new pulse ID, queues an EventPulse, and, if
 * tracking is enabled, holds a wake lock while LocationGetter gathers fixes. Whichever comes first
 * of a good-enough fix, the check timer or the wait timer calls onTerminatePulse. That method
 * cancels pending timers, stops location updates, arms the next alarm and releases the wake lock.
 * When tracking is off, the next alarm is armed at once.
 */
package com.rensanix.carpool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.rensanix.carpool.internal.EventPulse;
import com.rensanix.carpool.internal.PulseBuilder;
import com.rensanix.carpool.internal.UtcNow;

import java.util.UUID;

//  The heartbeat class runs inside the wakelock in the pulse wakeup
//  Creates the event pulse and uses EventQueues to store it
//  Locate phone
//  End alarm wakelock
//  Manages
//    setting the next alarm
//    timing out the locate phone

public class Heartbeat {

  /**
   * Created in the constructor, so it posts to the constructing thread's Looper; that thread must
   * have one.
   */
  Handler handler_m;

  long start_time_m;
  boolean pulse_terminated_m;
  String pulse_id_m;
  Runnable check_runnable_m;
  Runnable terminate_runnable_m;

  ILocationGetter location_getter_m;
  EventQueues event_queues_m;
  TrackingService tracking_service_m;

  public Heartbeat(TrackingService ts, EventQueues eq) {
    MyLogger.output("Heartbeat.Heartbeat()");
    handler_m = new Handler();
    pulse_terminated_m = false;
    start_time_m = System.currentTimeMillis();
    tracking_service_m = ts;
    event_queues_m = eq;
    location_getter_m = new LocationGetter(this, event_queues_m, tracking_service_m);
  }

  // Debugging
  public String getRunTime() {
    long current_time = System.currentTimeMillis();
    // Elapsed seconds split into minutes and seconds. For example, 125 s gives "02:05". Minutes
    // are not capped, so 3700 s gives "61:40".
    int delta_t = (int)((current_time - start_time_m) / 1000);
    int minutes = delta_t / 60;
    int seconds = delta_t % 60;
    return String.format("%02d:%02d",minutes, seconds);
  }

  public void pulseSetAlarm() {
    MyLogger.output("Heartbeat.pulseSetAlarm()");
    UtcNow time = UtcNow.Builder.build();
    // Alarm time is the current UtcNow reading plus one pulse period.
    long target_alarm_time = time.epochElapsedMs() + Constants.PULSE_FREQUENCY_MS;
    AlarmManager alarm_manager = (AlarmManager)(tracking_service_m.getSystemService(Context.ALARM_SERVICE));
    Intent alarm_intent = new Intent("com.rensanix.carpool.PULSE_ALARM");
    alarm_intent.putExtra("tracking_service_pid", tracking_service_m.getPid());
    // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending pulse intent, so
    // re-arming leaves only the newest alarm.
    PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(tracking_service_m, 0,
        alarm_intent, PendingIntent.FLAG_CANCEL_CURRENT);
    alarm_manager.set(AlarmManager.RTC_WAKEUP, target_alarm_time, alarm_pending_intent);
  }

  public void pulseWakeup() {
    MyLogger.output("Heartbeat.pulseWakeup() -- ");
    MyLogger.output(String.format("                              -- %s",getRunTime()));
    PulseBuilder pb = setLatestPulse();
    EventPulse event_pulse = new EventPulse(pb);
    event_queues_m.addEvent(event_pulse,"system");
    // Re-armed per pulse so that onTerminatePulse runs its shutdown once for this pulse.
    pulse_terminated_m = false;

    final Heartbeat hb = this;
    check_runnable_m = new Runnable() {
      @Override
      public void run() {
        hb.checkProgress();
      }
    };
    terminate_runnable_m = new Runnable() {
      @Override
      public void run() {
        hb.onTerminatePulse();
      }
    };
    // Only this branch takes the wake lock. The else branch never reaches onTerminatePulse, which
    // is where the lock is released.
    if (pb.isTrackingEnabled()) {
      MyApplication.keepAwake(true, "Heartbeat");
      location_getter_m.requestLocation();
      // The check timer ends the pulse early if the best fix so far is accurate to 25 m or better.
      // The wait timer ends it regardless.
      handler_m.postDelayed(check_runnable_m, Constants.LOCATION_CHECK_TIMEOUT);
      handler_m.postDelayed(terminate_runnable_m, Constants.LOCATION_WAIT_TIMEOUT);
    }
    else {
      this.pulseSetAlarm();
    }
  }

  private PulseBuilder setLatestPulse() {
    UUID uuid = UUID.randomUUID();
    // Stored before location requests start, so every EventLocation logged during this pulse
    // carries this ID via getPulseId.
    pulse_id_m = uuid.toString();
    PulseBuilder pb = new PulseBuilder(pulse_id_m);
    pb.setAirplaneMode(DeviceStatus.checkAirplaneMode());
    pb.setLocationProviders(DeviceStatus.checkLocationProviders());
    pb.setAppIsTracking(tracking_service_m.isTracking());
    return pb;
  }

  public String getPulseId() {
    return pulse_id_m;
  }

  public void checkProgress() {
    MyLogger.output("Heartbeat.checkProgress()");
    location_getter_m.checkProgress();
  }

  public void onTerminatePulse() {
    MyLogger.output("Heartbeat.onTerminatePulse()");
    // Termination can be triggered by a fix, by checkProgress, or by the timeout. This flag makes
    // the later calls no-ops.
    if (!pulse_terminated_m) {
      pulse_terminated_m = true;
      // removeCallbacks matches by instance, so it cancels only the Runnables created in the
      // latest pulseWakeup.
      handler_m.removeCallbacks(check_runnable_m);
      handler_m.removeCallbacks(terminate_runnable_m);
      location_getter_m.cleanup();
      this.pulseSetAlarm();
      MyApplication.keepAwake(false, "Heartbeat");
    }
  }

}
