/*
 * Posts the common fields to the server's ping endpoint and only logs the outcome: the status and
 * body on success, the status code, or "null" when no response arrived, on failure.
 */
package com.rensanix.carpool;

import android.os.Bundle;

public class RemoteActionPing extends RemoteAction {

    public RemoteActionPing(Bundle b) {
        super(b);
        MyLogger.output("RemoteActionPing.RemoteActionPing()");
    }

    protected String getUrl() {
        String url = String.format("%s/ping",Constants.RAILS_API_ADDRESS);
        return url;
    }

    protected void onHttpSuccess(RemoteActionDataPacket response) {
        String body = response.body();
        MyLogger.output(String.format("RemoteActionPing.onHttpSuccess() [%d] %s",response.code(),body));
    }

    @Override
    protected void onHttpFailure(RemoteActionDataPacket response) {

        // 0 marks a missing response and is printed as "null".
        Integer code = 0;
        if (response != null) {
            code = response.code();
        }

        MyLogger.output(String.format("RemoteActionPing.onHttpFailure() [%s]",
                ((code == 0) ? "null" : String.valueOf(code))
        ));
    }

    protected void onFinally() {
        // do nothing by default
    }

}
