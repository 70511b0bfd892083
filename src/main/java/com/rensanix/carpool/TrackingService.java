/*
 * Runs the long-lived foreground service that gathers location events and pushes them to a server
 * on alarms. Startup happens in stages: onCreate loads saved state and builds the event queues,
 * heartbeat and messenger; onStartCommand goes foreground and registers a receiver for three alarm
 * broadcasts; finishOnCreate, reached once an email is known, creates the RemoteActionManager,
 * arms the pulse, server-push and daily alarms and sends a ping. Location fixes become queued
 * events plus a cached latest location, and the setters pass new state to the bound client through
 * the messenger. Shutdown is requested first and carried out when the client unbinds, with a final
 * push bounded by a 30-second timer.
 */
package com.rensanix.carpool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.rensanix.carpool.internal.EventEchoString;
import com.rensanix.carpool.internal.EventGeneric;
import com.rensanix.carpool.internal.EventLocation;
import com.rensanix.carpool.internal.UtcNow;
import com.rensanix.carpool.internal.UtcOffset;

public class TrackingService extends Service implements ILocationListener {

  /**
   * Set in onCreate and attached to each alarm intent as "tracking_service_pid".
   */
  private int pid_m;

  public static final int FOREGROUND_SERVICE_ID = 7334;

  /**
   * Holds the tracking flag, install id and email, loaded in onCreate; each setter here writes it
   * and then sends the new state to the client.
   */
  TrackingServiceSavableState saveable_state_m;
  MessageReceiver receiver_m = null;
  /**
   * Stops the receiver from being registered twice across repeated onStartCommand calls, and from
   * being unregistered twice between lastCall and onDestroy.
   */
  Boolean receiver_is_registered_m = false;
  Heartbeat heartbeat_m;
  EventQueues event_queues_m;
  TrackingServiceMessageManager mMessenger;
  RemoteActionManager remote_action_manager_m;
  /**
   * Set by onShutdownRequest; only then does a client unbinding lead to lastCall.
   */
  boolean do_shutdown_m = false;
  /**
   * Kept in memory, not in the saved state; setUpgradeLink fills it and onClearUpgradeLink empties
   * it.
   */
  String upgrade_link_m = null;
  /**
   * A Service is built on the main thread, so this handler posts there; lastCall uses it for its
   * timeout.
   */
  Handler handler_m = new Handler();

  public int getPid() {
    return pid_m;
  }
  public boolean isTracking() {
    return saveable_state_m.getIsTracking();
  }
  public void setTrackingState(boolean tracking_state) {
    saveable_state_m.setIsTracking(tracking_state);
    mMessenger.sendActivityStateData();
  }
  public String getAppInstallId() {
    return saveable_state_m.getAppInstallId();
  }
  public String getEmail() {
    return saveable_state_m.getEmail();
  }
  public void setEmail(String email) {
    saveable_state_m.setEmail(email);
    mMessenger.sendActivityStateData();
  }
  public String getUpgradeLink() {
    return upgrade_link_m;
  }
  public void setUpgradeLink(String upgrade_link) {
    upgrade_link_m = upgrade_link;
    mMessenger.sendActivityStateData();
  }

  TimestampedLocation latest_location_m;
  public TimestampedLocation getLatestLocation() {
    return latest_location_m;
  }

  // ILocationListener
  @Override
  public void setLocation(Location location) {
    // A single UtcNow reading stamps both the queued event and the cached latest location, so the
    // two carry the same time.
    UtcNow utc_now = UtcNow.Builder.build();
    EventLocation event_location = new EventLocation(
        new UtcOffset(utc_now), // time_offset
        location.getLatitude(), // latitude
        location.getLongitude(), // longitude
        location.getAccuracy(), // hAccuracy
        location.getProvider(), // hProvider
        heartbeat_m.getPulseId(), // c_id
        true); // c_is_valid
    event_queues_m.addEvent(event_location, "location");
    latest_location_m = new TimestampedLocation(location.getLatitude(),location.getLongitude(),utc_now.epochElapsedMs());
    mMessenger.sendActivityStateData();
  }

  public void dailyCheckpointSetAlarm() {
    MyLogger.output("TrackingService.dailyCheckpointSetAlarm()");

    UtcNow now = UtcNow.Builder.build();
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    Intent daily_checkpoint = new Intent("com.rensanix.carpool.DAILY_CHECKPOINT_ALARM");
    daily_checkpoint.putExtra("tracking_service_pid", getPid()); // Check if PID has changed.
    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this action and
    // overwrites its extras, and setRepeating with an equal PendingIntent replaces the earlier
    // alarm instead of adding a second.
    PendingIntent pending_intent = PendingIntent.getBroadcast(this, 0, daily_checkpoint, PendingIntent.FLAG_UPDATE_CURRENT); // reuse if pending for same pid.

    // Wakeup in 15 min and every 24 hours thereafter.
    am.setRepeating(AlarmManager.RTC_WAKEUP, now.epochElapsedMs() + (15 * 60 * 1000), AlarmManager.INTERVAL_DAY, pending_intent);
  }

  public void restoreServerPushEvents() {
    MyLogger.output("TrackingService.restoreServerPushEvents()");
    // Calls resetCheckpoint on the event queues; setCheckpoint, which builds each push payload, is
    // the other checkpoint call in this class.
    event_queues_m.resetCheckpoint();
  }

  public void serverPushSetAlarm() {
    MyLogger.output("TrackingService.serverPushSetAlarm()");

    UtcNow now = UtcNow.Builder.build();
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

    Intent server_push = new Intent("com.rensanix.carpool.SERVER_PUSH_ALARM");
    server_push.putExtra("tracking_service_pid", getPid()); // Check if PID has changed.
    PendingIntent pulse_pi = PendingIntent.getBroadcast(this, 0, server_push, PendingIntent.FLAG_CANCEL_CURRENT); // always replace if pending.

    // One-shot, five minutes ahead. The next one is set only when a push completes.
    am.set(AlarmManager.RTC_WAKEUP, now.epochElapsedMs() + Constants.SERVER_PUSH_FREQUENCY_MS, pulse_pi);
  }

  private void startForegroundService() {
    MyLogger.output("TrackingService.startForegroundService()");

    String app_name = getString(R.string.app_name);

    Intent main_intent = new Intent(this, MainActivity.class);
    PendingIntent main_pending_intent = PendingIntent.getActivity(this, 0, main_intent, 0);

    // This intent differs from the main one only by its action, which is enough to make the two
    // PendingIntents distinct even though both use request code 0.
    Intent shutdown_intent = new Intent(this, MainActivity.class);
    shutdown_intent.setAction("com.rensanix.carpool.NOTIFICATION_SHUTDOWN");
    PendingIntent shutdown_pending_intent = PendingIntent.getActivity(this, 0, shutdown_intent, 0);

    String message = "collecting carpool match data";
    Notification notification = new NotificationCompat.Builder(this)
        .setContentTitle(app_name)
        .setContentText(message)
        .setSmallIcon(R.drawable.hov_white)
        .setContentIntent(main_pending_intent)
        .addAction(0,"TURN OFF", shutdown_pending_intent)
        .build();

    // Runs on every onStartCommand; posting under the same id updates the one notification instead
    // of adding another.
    startForeground(FOREGROUND_SERVICE_ID, notification);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    pid_m = android.os.Process.myPid();

    MyLogger.output("------------------------------------------------------------------------");
    String sout = String.format("TrackingService.onCreate(pid = %d)",pid_m);
    MyLogger.output(sout);

    // Nothing here contacts the server; that waits for finishOnCreate, after a client registers
    // and an email is available.
    saveable_state_m = new TrackingServiceSavableState();
    saveable_state_m.loadServiceState(this);

    receiver_m = new MessageReceiver(this);
    // Creating and registering are separate steps: onStartCommand registers this receiver later.
    receiver_is_registered_m = false;

    event_queues_m = new EventQueues();
    heartbeat_m = new Heartbeat(this, event_queues_m);
    mMessenger = new TrackingServiceMessageManager(this);

    // Queues a startup marker so the next push carries a record of the service starting.
    EventGeneric evt = new EventEchoString("SERVICE STARTUP");
    event_queues_m.addEvent(evt, "echo");
  }

  private void finishOnCreate() {
    MyLogger.output(String.format("TrackingService.finishOnCreate(%s)",getEmail()));

    // Makes this idempotent: alarms and registration (REMOTE_ACTION_PING) run once per service
    // instance, even though both onClientRegistered and onRegisterEmailRequest call it.
    if(remote_action_manager_m == null) {
      // The manager exists before any alarm is armed, so a server push alarm from this instance
      // finds it set.
      remote_action_manager_m = new RemoteActionManager(this, getEmail());

      // Setup alarms.
      heartbeat_m.pulseSetAlarm();
      serverPushSetAlarm();
      dailyCheckpointSetAlarm();

      // Execute the registration.
      remote_action_manager_m.invoke(new Bundle(), RemoteActionManager.REMOTE_ACTION_PING);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start_id) {
    // TODO:  What about START_STICKY_COMPATIBILITY?
    String sout = String.format("TrackingService.onStartCommand() -- intent is %s.",(intent == null) ? "null" : "not null");
    MyLogger.output(sout);

    // Runs on every start, including a sticky restart with a null intent, so the foreground
    // notification comes back each time.
    startForegroundService();

    // Reregister in case the service was shutdown and restarted (e.g. device sleep, settings change, etc)
    if (!receiver_is_registered_m) {
      String registered_intents[] = {
          "com.rensanix.carpool.DAILY_CHECKPOINT_ALARM",
          "com.rensanix.carpool.PULSE_ALARM",
          "com.rensanix.carpool.SERVER_PUSH_ALARM"};
      for(String s: registered_intents) {
        registerReceiver(receiver_m, new IntentFilter(s));
      }
      receiver_is_registered_m = true;
    }
    // START_STICKY asks the system to re-create the service after it is killed, calling
    // onStartCommand again with a null intent.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    MyLogger.output("TrackingService.onDestroy()");
    super.onDestroy();
    // lastCall may already have unregistered; the flag prevents a second unregisterReceiver, which
    // would throw IllegalArgumentException.
    if(receiver_is_registered_m) {
      unregisterReceiver(receiver_m);
      receiver_is_registered_m = false;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    MyLogger.output("TrackingService.onBind()");
    // The messenger owns the client connection that all the send calls in this class go through.
    return mMessenger.onBind(intent);
  }

  @Override
  public void onRebind(Intent intent) {
    MyLogger.output("TrackingService.onRebind()");
  }


  @Override
  public boolean onUnbind(Intent intent) {
    MyLogger.output("TrackingService.onUnbind()");
    // The messenger's return value decides whether later binds reach onRebind.
    return mMessenger.onUnbind();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    MyLogger.output("TrackingService.onTaskRemoved()");
  }

  public void onDailyCheckpointAlarm() {
    MyLogger.output("TrackingService.onDailyCheckpointAlarm()");

    // Log cleanup runs first, then the version check, which does nothing until finishOnCreate has
    // run.
    MyLogger.cleanLogfileDir();

    onCheckVersionRequest();

  }

  public void onPulseAlarm() {
    MyLogger.output("TrackingService.onPulseAlarm()");
    heartbeat_m.pulseWakeup();
  }

  public void onServerPushAlarm() {
    MyLogger.output("TrackingService.onServerPushAlarm()");

    // setCheckpoint supplies the JSON that is sent as "payload".
    String events_json = event_queues_m.setCheckpoint();
    MyLogger.output(String.format("                                  :  %s",events_json));

    Bundle b = new Bundle();
    b.putString("payload", events_json);

    // Unlike the ping, this push passes a callback, so the push alarm chain carries on from
    // onComplete.
    remote_action_manager_m.invoke(b, RemoteActionManager.REMOTE_ACTION_SERVER_PUSH, new RemoteActionCallback() {
      public void onComplete() {
        serverPushSetAlarm();
      }
    });
  }

  public void resetTokenAsync() {
    MyLogger.output("TrackingService.resetTokenAsync()");
    remote_action_manager_m.resetTokenAsync();
  }

  public void onUnauthorizedApp() {
    // TODO:  Show something on the UI.
    MyLogger.output("TrackingService.onUnauthorizedApp()");
  }

  public void onDataLinkAvailable(String datalink) {
    MyLogger.output(String.format("TrackingService.onDataLinkAvailable(%s)",String.valueOf(datalink)));
    mMessenger.sendActivityDataLink(datalink);
  }

  public void onSuggestUpgrade(String upgrade_link) {
    MyLogger.output(String.format("TrackingService.onSuggestUpgrade(%s)",upgrade_link));
    // We might guard this, in case there is a race condition.
    // Alternatively, we could move this call to after the registration call.
    // But, we really want to know if we can upgrade based on the current (not new) version.
    setUpgradeLink(upgrade_link);
  }

  // (1) Copies state back to UI.
  // (2) Request registration info from UI if necessary.
  public void onClientRegistered() {
    MyLogger.output("TrackingService.onClientRegister()");

    // Send client updates about internal state.
    mMessenger.sendActivityStateData();

    // A null email means no registration yet; onRegisterEmailRequest, which stores the email and
    // then calls finishOnCreate, is the other way in.
    if(getEmail() == null) {

      // Request the client to call back with the registration data..
      mMessenger.sendActivityRequestEmail();
    } else {

      // Already have registration data.  Finish onCreate functionality.
      finishOnCreate();
    }
  }

  public void onRegisterEmailRequest(Bundle b) {
    // A missing "email" key gives null, which is stored and passed on as it is.
    String email = b.getString("email");

    MyLogger.output(String.format("TrackingService.onRegisterEmailRequest(%s)",email));
    setEmail(email);

    finishOnCreate();
  }


  public void onShutdownRequest() {
    MyLogger.output("TrackingService.onShutdown()");
    // Nothing stops here; the service keeps running until the client unbinds.
    do_shutdown_m = true;
  }

  public void onClientUnregistered() {
    // An unbind with no shutdown requested first leaves the service running.
    if(do_shutdown_m) {
      MyLogger.output("TrackingService.onClientUnregistered()");
      lastCall();
    }
  }

  public void onDataLinkRequest(int remote_action_id) {
    MyLogger.output("TrackingService.onDataLinkRequest()");

    UtcNow now = UtcNow.Builder.build();
    Bundle b = new Bundle();
    // Example: 60 * 60 * 1000 = 3,600,000 ms, sent together with the current epoch time in ms.
    b.putInt("request_duration_ms", 60 * 60 * 1000); // 1 hour in ms;
    b.putLong("epoch_elapsed_ms", now.epochElapsedMs());

    remote_action_manager_m.invoke(b, remote_action_id);
  }

  public void onCheckVersionRequest() {
    MyLogger.output("TrackingService.onCheckVersionRequest()");

    // Before finishOnCreate there is no manager, so the check is dropped, not queued.
    if(remote_action_manager_m != null) {
      Bundle b = new Bundle();
      remote_action_manager_m.invoke(b, RemoteActionManager.REMOTE_ACTION_CHECK_VERSION);
    }
  }

  public void onClearUpgradeLink() {
    MyLogger.output("TrackingService.onClearUpgradeLink()");
    // Unlike setUpgradeLink, this does not send state data to the client.
    upgrade_link_m = null;
  }


  private void lastCall() {
    MyLogger.output("TrackingService.lastCall()");

    // Released when the last push ends, or at once when there is nothing to push.
    MyApplication.keepAwake(true, "TrackingService.LastCall");

    // Kill any remaining action from sending data.
    final Runnable r = new Runnable() {
      @Override
      public void run() {
        stopSelf();
      }
    };
    // Example: if the final push has not completed within 30,000 ms (30 s), this runnable stops
    // the service anyway; when the push finishes first, onComplete removes it.
    handler_m.postDelayed(r,30000);

    String app_name = getString(R.string.app_name);
    Notification notification = new NotificationCompat.Builder(this)
        .setContentTitle(app_name)
        .setContentText("shutting down...")
        .setSmallIcon(R.drawable.hov_white)
        .build();

    // Same id as the running notification, so this replaces its text with the shutdown message and
    // drops the TURN OFF action.
    startForeground(FOREGROUND_SERVICE_ID, notification);

    // Unregistering here keeps alarm broadcasts from reaching this service during the final push,
    // and leaves the flag clear so onDestroy skips a second unregister.
    if(receiver_is_registered_m) {
      unregisterReceiver(receiver_m);
      receiver_is_registered_m = false;
    }

    // The shutdown marker is queued before the checkpoint so it goes out in this last payload.
    EventGeneric evt = new EventEchoString("SERVICE SHUTDOWN");
    event_queues_m.addEvent(evt, "echo");
    String events_json = event_queues_m.setCheckpoint();

    Bundle b = new Bundle();
    b.putString("payload", events_json);



    // The manager is null when finishOnCreate never ran; both branches remove the timer before
    // stopSelf so it does not fire afterwards.
    if(remote_action_manager_m != null) {
      remote_action_manager_m.invoke(b, RemoteActionManager.REMOTE_ACTION_SERVER_PUSH, new RemoteActionCallback() {
        public void onComplete() {
          MyLogger.output("RemoteActionCallback.onComplete()");
          handler_m.removeCallbacks(r);
          stopSelf();
          MyApplication.keepAwake(false, "TrackingService.LastCall");
        }
      });
    } else {
      handler_m.removeCallbacks(r);
      stopSelf();
      MyApplication.keepAwake(false, "TrackingService.LastCall");
    }
  }
}
