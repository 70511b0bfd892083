/*
 * Asks the server's version endpoint whether this app version should be upgraded. A 2xx body of
 * exactly "UPGRADE" passes the Location header to the tracking service as the upgrade link; every
 * other outcome is only logged.
 */
package com.rensanix.carpool;

import android.os.Bundle;

public class RemoteActionCheckVersion extends RemoteAction {


    TrackingService tracking_service_m = null;


    public RemoteActionCheckVersion(Bundle b, TrackingService tracking_service) {
        super(b);
        MyLogger.output("RemoteActionCheckVersion.RemoteActionCheckVersion()");
        tracking_service_m = tracking_service;
    }


    protected String getUrl() {
        String url = String.format("%s/version",Constants.RAILS_API_ADDRESS);
        return url;
    }


    protected void onHttpSuccess(RemoteActionDataPacket response) {

        String body = response.body();
        MyLogger.output(String.format("RemoteActionCheckVersion.onHttpSuccess() [%d] %s",response.code(),body));

        // Read before the body is checked; it is null when the response has no Location header.
        String upgrade_link = response.header("Location");

        if (body.equals("UPGRADE")) {
            tracking_service_m.onSuggestUpgrade(upgrade_link);
        }
    }


    @Override
    protected void onHttpFailure(RemoteActionDataPacket response) {

        // 0 stands for a missing response and is logged as "null".
        Integer code = 0;
        if (response != null) {
            code = response.code();
        }

        MyLogger.output(String.format("RemoteActionCheckVersion.onHttpFailure() [%s]",
                ((code==0)?"null":String.valueOf(code))
        ));
    }


    protected void onFinally() {
        // do nothing by default
    }

}
