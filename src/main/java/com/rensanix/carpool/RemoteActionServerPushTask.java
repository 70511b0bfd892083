/*
 * Sends the Bundle's "payload" string of events to the events endpoint. Any failure other than a
 * 4xx hands the events back through restoreServerPushEvents. A 401 with body "INVALID TOKEN" also
 * resets the token and restores the events, and a 401 with "UNAUTHORIZED APP" tells the service
 * the app is not authorized. Other 4xx responses are only logged, and their events are not
 * restored.
 */
package com.rensanix.carpool;

import android.os.Bundle;

import java.util.Hashtable;

public class RemoteActionServerPushTask extends RemoteAction {

    String payload_m;
    TrackingService tracking_service_m = null;

    public RemoteActionServerPushTask(Bundle b, TrackingService tracking_service) {
        super(b);
        MyLogger.output("RemoteActionServerPushTask.RemoteActionServerPushTask()");
        this.payload_m = b.getString("payload");
        this.tracking_service_m = tracking_service;
    }


    protected void addJsonData(Hashtable<String, String> kv_hash) {
        // Inserted unquoted, so the payload must already be JSON text, such as an object or an
        // array.
        kv_hash.put("payload", payload_m);
    }


    protected String getUrl() {
        String url = String.format("%s/events",Constants.RAILS_API_ADDRESS);
        return url;
    }


    protected void onHttpSuccess(RemoteActionDataPacket response) {
        String body = response.body();
        MyLogger.output(String.format("RemoteActionServerPushTask.onHttpSuccess() [%d] %s",response.code(),body));
    }


    /**
     * Overriding this replaces the default call to onHttpFailure, so a 4xx response restores
     * events only in the 401 "INVALID TOKEN" case.
     */
    @Override
    protected void onHttpClientError(RemoteActionDataPacket response) {

        MyLogger.output(String.format("RemoteActionServerPushTask.onHttpClientError(%d) --",response.code()));

        int code = response.code();
        String body = response.body();

        if ((code == 401) && body.equals("INVALID TOKEN")) {
            // The token is reset and the events handed back together, so the service holds them
            // again once a new token is requested.
            tracking_service_m.resetTokenAsync();
            tracking_service_m.restoreServerPushEvents();
        }

        else if ((code == 401) && body.equals("UNAUTHORIZED APP")) {
            tracking_service_m.onUnauthorizedApp();
        }
    }


    @Override
    protected void onHttpFailure(RemoteActionDataPacket response) {

        Integer code = 0;
        // The events go back both after a 3xx or 5xx response and when none arrived (offline, I/O
        // error, no token).
        if (response != null) {
            code = response.code();
        }
        tracking_service_m.restoreServerPushEvents();

        MyLogger.output(String.format("RemoteActionServerPushTask.onHttpFailure() [%s]",
                ((code == 0) ? "null" : String.valueOf(code))
        ));
    }


    protected void onFinally() {
        // do nothing by default
    }
}
