/*
 * Connects a bound TrackingService with one main-activity client over Android Messenger IPC. The
 * service hands out the binder of messenger_m, so request codes sent by the activity land in its
 * handler, which turns each code into a call on the tracking service. A MSG_REGISTER_CLIENT
 * message stores its replyTo messenger as the single client, replacing any earlier one. The send
 * methods push state, email prompts and data links back through that client, and do nothing while
 * it is null. Unregister messages and onUnbind clear it.
 */
package com.rensanix.carpool;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class TrackingServiceMessageManager {

    /**
     * Request codes the activity puts in Message.what; each value from 0 to 9 maps to exactly one
     * case in the incoming handler, so a sender must use these same numbers.
     */
    public static final int MSG_START_TRACKING = 0;
    public static final int MSG_STOP_TRACKING = 1;
    public static final int MSG_REGISTER_CLIENT = 2;
    public static final int MSG_UNREGISTER_CLIENT = 3;
    public static final int MSG_REGISTER_EMAIL_REQUEST = 4;
    public static final int MSG_SHUTDOWN_REQUEST = 5;
    public static final int MSG_RAW_DATA_LINK_REQUEST = 6;
    public static final int MSG_CHECK_VERSION_REQUEST = 7;
    public static final int MSG_CLEAR_UPGRADE_LINK = 8;
    public static final int MSG_MAP_DATA_LINK_REQUEST = 9;


    TrackingService tracking_service_m;
    /**
     * Reply messenger from the latest MSG_REGISTER_CLIENT, or null when no activity is registered;
     * every outgoing send checks it first, so messages sent while it is null are dropped without
     * error.
     */
    Messenger main_activity_client_m;


    public TrackingServiceMessageManager(TrackingService tracking_service) {
        tracking_service_m = tracking_service;
        main_activity_client_m = null;
    }


    /**
     * Returns the binder of messenger_m, so every message the bound activity sends is handled by
     * the handler defined at the bottom of this class.
     */
    public IBinder onBind(Intent intent) {
        return messenger_m.getBinder();
    }


    /**
     * Drops the client so that later state pushes skip a disconnected activity instead of sending
     * to a dead messenger.
     */
    public boolean onUnbind() {
        main_activity_client_m = null;
        return true;
    }


    /**
     * Posts msg to this manager's own incoming handler, so a caller inside the service goes
     * through the same switch as the activity's requests.
     */
    public void send(Message msg) throws RemoteException {
        messenger_m.send(msg);
    }


    /**
     * Always sends is_tracking and app_install_id, but adds upgrade_link, email and the location
     * keys only when the service has them, so the receiver must check each optional key before
     * reading it. A RemoteException, as when the client process has gone, is logged and not
     * rethrown.
     */
    public void sendActivityStateData() {
        if (main_activity_client_m != null) {

            Bundle b = new Bundle();
            b.putBoolean("is_tracking", tracking_service_m.isTracking());
            b.putString("app_install_id", tracking_service_m.getAppInstallId());

            String upgrade_link = tracking_service_m.getUpgradeLink();
            if (upgrade_link != null) {
                b.putString("upgrade_link", tracking_service_m.getUpgradeLink());
            }

            String email = tracking_service_m.getEmail();
            if (email != null) {
                b.putString("email", tracking_service_m.getEmail());
            }

            // The three location keys are written together or not at all, so the presence of
            // latitude implies that longitude and latlong_ts are also present.
            TimestampedLocation tsl = tracking_service_m.getLatestLocation();
            if (tsl != null) {
                b.putDouble("latitude", tsl.getLatitude());
                b.putDouble("longitude", tsl.getLongitude());
                b.putLong("latlong_ts", tsl.getTimestamp());
            }

            try {
                Message client_msg = Message.obtain(null, MainActivityMessageManager.MSG_UPDATE_STATE, b);
                main_activity_client_m.send(client_msg);
            } catch (RemoteException e) {
                MyLogger.output(e.getMessage());
            }

        }
    }


    public void sendActivityRequestEmail() {
        MyLogger.output("TrackingServiceMessageManager.sendActivityRequestEmail()");
        if (main_activity_client_m != null) {
            try {
                // Carries no payload; the what code alone tells the activity to ask the user for
                // an email address.
                Message client_msg = Message.obtain(null, MainActivityMessageManager.MSG_REQUEST_EMAIL, null);
                main_activity_client_m.send(client_msg);
            } catch (RemoteException e) {
                MyLogger.output(e.getMessage());
            }
        }
    }


    public void sendActivityDataLink(String datalink) {
        MyLogger.output("TrackingServiceMessageManager.sendActivityDataLink()");
        if (main_activity_client_m != null) {
            try {

                Bundle b = new Bundle();
                // The link is wrapped under the "datalink" key, which the activity's MSG_DATA_LINK
                // handling must read by the same name.
                b.putString("datalink",datalink);

                Message client_msg = Message.obtain(null, MainActivityMessageManager.MSG_DATA_LINK, b);
                main_activity_client_m.send(client_msg);
            } catch (RemoteException e) {
                MyLogger.output(e.getMessage());
            }
        }
    }


    // Handle incoming messages from the main activity
    @SuppressLint("HandlerLeak")
    final Messenger messenger_m = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The cast runs before the switch for every code, so each incoming obj must be a
            // Bundle or null, even though only the email registration case uses it.
            Bundle b = (Bundle) msg.obj;
            switch(msg.what) {
                case MSG_START_TRACKING:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_START_TRACKING)");
                    tracking_service_m.setTrackingState(true);
                    break;
                case MSG_STOP_TRACKING:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_STOP_TRACKING)");
                    tracking_service_m.setTrackingState(false);
                    break;
                case MSG_REGISTER_CLIENT:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_REGISTER_CLIENT)");
                    // The client is stored before the service callback runs, so any state the
                    // service sends from onClientRegistered already reaches the new client.
                    main_activity_client_m = msg.replyTo;
                    tracking_service_m.onClientRegistered();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_UNREGISTER_CLIENT)");
                    // The service is notified before the client is cleared, so it can still send
                    // to the departing activity during that callback.
                    tracking_service_m.onClientUnregistered();
                    main_activity_client_m = null;
                    break;
                case MSG_REGISTER_EMAIL_REQUEST:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_REGISTER_EMAIL)");
                    tracking_service_m.onRegisterEmailRequest(b);
                    break;
                case MSG_SHUTDOWN_REQUEST:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_SHUTDOWN_REQUEST)");
                    tracking_service_m.onShutdownRequest();
                    break;
                case MSG_RAW_DATA_LINK_REQUEST:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_RAW_DATA_LINK_REQUEST)");
                    // Both data-link requests call the same service method and differ only in the
                    // RemoteActionManager action they pass.
                    tracking_service_m.onDataLinkRequest(RemoteActionManager.REMOTE_ACTION_RAW_DATA_LINK);
                    break;
                case MSG_CHECK_VERSION_REQUEST:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_CHECK_VERSION_REQUEST)");
                    tracking_service_m.onCheckVersionRequest();
                    break;
                case MSG_CLEAR_UPGRADE_LINK:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_CLEAR_UPGRADE_LINK)");
                    tracking_service_m.onClearUpgradeLink();
                    break;
                case MSG_MAP_DATA_LINK_REQUEST:
                    MyLogger.output("TrackingServiceMessageManager.IncomingHandler.handleMessage(MSG_MAP_DATA_LINK_REQUEST)");
                    tracking_service_m.onDataLinkRequest(RemoteActionManager.REMOTE_ACTION_MAP_DATA_LINK);
                    break;
                default:
                    // An unknown code is logged with its number, then passed to the default
                    // Handler handling.
                    MyLogger.output(String.format("TrackingServiceMessageManager.IncomingHandler.handleMessage( -- %d -- )", msg.what));
                    super.handleMessage(msg);
            }
        }
    });
}
