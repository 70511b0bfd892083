/*
 * Holds one HTTP response's body, status code and headers, built in RemoteAction.doInBackground
 * and read by the status hooks.
 */
package com.rensanix.carpool;

import java.util.HashMap;

public class RemoteActionDataPacket {

    String body_m;
    int code_m;
    HashMap<String, String> headers_m;


    public RemoteActionDataPacket(String body, int code, HashMap<String, String> headers) {
        body_m = body;
        code_m = code;
        headers_m = headers;
    }


    public String body() {
        return body_m;
    }


    public int code() {
        return code_m;
    }


    /**
     * Returns null when the header is absent; the name must match the stored case exactly.
     */
    public String header(String key) {
        String value = null;
        if (headers_m.keySet().contains(key)) {
            value = headers_m.get(key);
        }
        return value;
    }
}
