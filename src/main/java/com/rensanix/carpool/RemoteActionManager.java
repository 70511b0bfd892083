/*
 * Entry point for server calls. invoke tags a Bundle with an action id, can store a callback under
 * a random id, and asks AuthTokenManager for a token. When the token arrives, onTokenAvailable
 * copies provider, token, app version and install id into the same Bundle, builds the matching
 * RemoteAction subclass, attaches the stored callback and executes it. The Bundle carries all the
 * state between the two steps, and callbacks wait in callback_hash_m until their token comes back.
 */
package com.rensanix.carpool;

import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;

public class RemoteActionManager implements AuthTokenManager.ITokenHandler {

    /**
     * Action ids read by the switch in onTokenAvailable; an id not listed there builds no task.
     */
    static final int REMOTE_ACTION_SERVER_PUSH = 2001;
    static final int REMOTE_ACTION_PING = 2002;
    static final int REMOTE_ACTION_RAW_DATA_LINK = 2003;
    static final int REMOTE_ACTION_CHECK_VERSION = 2004;
    static final int REMOTE_ACTION_MAP_DATA_LINK = 2005;

    TrackingService tracking_service_m;
    AuthTokenManager auth_token_manager_m;

    /**
     * Callbacks parked between invoke and onTokenAvailable, keyed by a random UUID string that
     * travels in the Bundle.
     */
    HashMap<String, RemoteActionCallback> callback_hash_m = new HashMap<String, RemoteActionCallback>();


    public RemoteActionManager(TrackingService tracking_service, String email) {
        MyLogger.output("RemoteActionManager.RemoteActionManager()");
        tracking_service_m = tracking_service;
        auth_token_manager_m = new AuthTokenManager(this, email);
    }


    public void invoke(Bundle b, int remote_action_id) {
        MyLogger.output(String.format("RemoteActionManager.invoke(%d)", remote_action_id));
        b.putInt("remote_action_id", remote_action_id);
        // The rest happens in onTokenAvailable, which AuthTokenManager calls back with this same
        // Bundle.
        auth_token_manager_m.getAuthTokenAsync(b);
    }


    public void invoke(Bundle b, int remote_action_id, RemoteActionCallback callback) {
        MyLogger.output("RemoteActionManager.invoke() -- callback");
        // A fresh UUID per call keeps concurrent invocations from picking up each other's
        // callback.
        String callback_id = UUID.randomUUID().toString();
        b.putString("callback_id", callback_id);
        callback_hash_m.put(callback_id, callback);
        invoke(b, remote_action_id);
    }


    public void onTokenAvailable(Bundle b, AuthToken auth_token) {

        int remote_action_id = b.getInt("remote_action_id");
        MyLogger.output(String.format("RemoteActionManager.onTokenAvailable() -- %s",String.valueOf(remote_action_id)));

        String provider = null;
        String token = null;
        // A null auth_token leaves provider and token null; RemoteAction.doInBackground then skips
        // the request, and the failure hook runs.
        if (auth_token != null) {
            provider = auth_token.getProvider();
            token = auth_token.getToken();
        }

        b.putString("provider", provider);
        b.putString("token", token);
        b.putString("app_version", Constants.APP_VERSION);
        b.putString("install_id", tracking_service_m.getAppInstallId());

        MyLogger.output(String.format("                                       -- %s",String.valueOf(provider)));
        MyLogger.output(String.format("                                       -- %s",(token == null) ? "null" : "********"));
        MyLogger.output(String.format("                                       -- %s",String.valueOf(tracking_service_m.getAppInstallId())));


        RemoteAction ra = null;
        switch (remote_action_id) {

            case REMOTE_ACTION_SERVER_PUSH:
                ra = new RemoteActionServerPushTask(b, tracking_service_m);
                break;

            case REMOTE_ACTION_PING:
                ra = new RemoteActionPing(b);
                break;

            case REMOTE_ACTION_RAW_DATA_LINK:
                // Raw and map links use the same task class; only request_type differs, "data" or
                // "map".
                b.putString("request_type","data");
                ra = new RemoteActionDataLinkRequest(b, tracking_service_m);
                break;

            case REMOTE_ACTION_CHECK_VERSION:
                ra = new RemoteActionCheckVersion(b, tracking_service_m);
                break;

            case REMOTE_ACTION_MAP_DATA_LINK:
                b.putString("request_type","map");
                ra = new RemoteActionDataLinkRequest(b, tracking_service_m);
                break;

            default:
                break;
        }

        RemoteActionCallback callback = null;
        if (b.containsKey("callback_id")) {
            MyLogger.output("                                       -- bundle has callback_id");
            String callback_id = (String) b.get("callback_id");
            callback = callback_hash_m.get(callback_id);
            // Removed once taken, so each callback runs at most once; it is removed even when the
            // id builds no task, and then it never runs.
            callback_hash_m.remove(callback_id);
        } else {
            MyLogger.output("                                       -- bundle does NOT have callback_id");
        }

        if (ra != null) {
            ra.setCallback(callback);
            ra.execute();
        }
    }


    /**
     * getTokenIfAvailable fills sb with the current token when it returns true; that token is then
     * passed to GoogleAuthTokenTask together with true, and otherwise the task runs with no
     * arguments.
     */
    public void resetTokenAsync() {

        MyLogger.output("RemoteActionManager.resetTokenAsync()");

        StringBuilder sb = new StringBuilder();
        String email = tracking_service_m.getEmail();

        if (auth_token_manager_m.getTokenIfAvailable(sb)) {
            new GoogleAuthTokenTask(auth_token_manager_m, email).execute(true, sb.toString());
        } else {
            new GoogleAuthTokenTask(auth_token_manager_m, email).execute();
        }
    }

}
