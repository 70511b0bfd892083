/*
 * Requests a data link from the server for raw data or map data, as chosen by request_type, and
 * sends the duration and elapsed time taken from the Bundle. A 2xx response passes the Location
 * header to the tracking service; any failure calls the same method with null, so the service
 * hears back exactly once for each request.
 */
package com.rensanix.carpool;

import android.os.Bundle;

import java.util.Hashtable;

public class RemoteActionDataLinkRequest extends RemoteAction {


    int request_duration_ms_m;
    long epoch_elapsed_ms_m;
    String request_type_m;


    TrackingService tracking_service_m = null;

    public RemoteActionDataLinkRequest(Bundle b, TrackingService tracking_service) {
        super(b);
        // Bundle.getInt and getLong return 0 when the key is missing.
        request_duration_ms_m = b.getInt("request_duration_ms");
        epoch_elapsed_ms_m = b.getLong("epoch_elapsed_ms");
        request_type_m = b.getString("request_type");
        tracking_service_m = tracking_service;
        MyLogger.output("RemoteActionDataLinkRequest.RemoteActionDataLinkRequest()");
    }


    protected String getUrl() {
        String url = String.format("%s/my/link",Constants.RAILS_API_ADDRESS);
        return url;
    }


    protected void addJsonData(Hashtable<String, String> kv_hash) {
        // The numbers are added unquoted, so they appear as JSON numbers, while request_type is
        // quoted, e.g. "request_type":"map".
        kv_hash.put("epoch_elapsed_ms", String.valueOf(epoch_elapsed_ms_m));
        kv_hash.put("request_duration_ms", String.valueOf(request_duration_ms_m));
        kv_hash.put("request_type", q(request_type_m));
    }


    protected void onHttpSuccess(RemoteActionDataPacket response) {

        // null if the response has no Location header; the service is called either way.
        String datalink = response.header("Location");
        MyLogger.output(String.format("RemoteActionDataLinkRequest.onHttpSuccess() [%s]",datalink));

        tracking_service_m.onDataLinkAvailable(datalink);
    }


    @Override
    protected void onHttpFailure(RemoteActionDataPacket response) {

        MyLogger.output(String.format("RemoteActionDataLinkRequest.onHttpFailure(%s)",((response==null)?"null":String.valueOf(response.code()))));

        tracking_service_m.onDataLinkAvailable(null);
    }


    protected void onFinally() {
        // do nothing by default
    }

}
