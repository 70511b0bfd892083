/*
 * Receives the tracking service's alarm broadcasts and forwards each of three alarm actions to the
 * matching TrackingService handler. Every intent is logged first. It is acted on only if its
 * tracking_service_pid extra equals the service's current pid, so alarms tagged by another process
 * are ignored.
 */
package com.rensanix.carpool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    TrackingService tracking_service_m;

    public MessageReceiver(TrackingService tracking_service) {

        tracking_service_m = tracking_service;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        MyLogger.output("TrackingService.myReceiver.onReceive()");
        StringBuilder sb = new StringBuilder();
        DebugTool.logIntent(intent,sb);
        MyLogger.output(sb.toString());

        // Reads -1 when the intent lacks the extra.
        int pid = intent.getIntExtra("tracking_service_pid", -1);

        // only handle alarms scheduled by the current tracking service process
        if(pid == tracking_service_m.getPid()) {

            if (action.equals("com.rensanix.carpool.DAILY_CHECKPOINT_ALARM")) {

                tracking_service_m.onDailyCheckpointAlarm();

            } else if (action.equals("com.rensanix.carpool.PULSE_ALARM")) {

                tracking_service_m.onPulseAlarm();

            } else if (action.equals("com.rensanix.carpool.SERVER_PUSH_ALARM")) {

                tracking_service_m.onServerPushAlarm();

            }

        }

    }


}
