/*
 * Connects MainActivity to TrackingService over Android Messengers. It starts and binds the
 * service, and once connected registers its own Messenger so that the service can reply. Incoming
 * messages are dispatched by their what code to handlers that pass state, location, email
 * requests, upgrade links and data links on to the activity. Each outgoing request is a Message
 * sent only while isConnected() holds; otherwise it is dropped without notice, and a
 * RemoteException is only logged. The reply Handler is built on the constructing thread's Looper,
 * which here is the activity's main thread, so the handlers can show dialogs and start activities.
 */
package com.rensanix.carpool;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MainActivityMessageManager implements ServiceConnection {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    Messenger mService;
    /**
     * Holds the result of bindService and is cleared by unbindTrackingService.
     */
    boolean mBound;

    MainActivity main_activity_m;

    /**
     * Receives the service's replies once this Messenger has been registered through replyTo.
     */
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj is cast to a Bundle for every message; MSG_REQUEST_EMAIL does not use it.
            Bundle bundle = (Bundle) msg.obj;

            switch (msg.what) {
                case MSG_UPDATE_STATE:
                    processServiceStateData(bundle);
                    break;
                case MSG_REQUEST_EMAIL:
                    processServiceRequestEmail();
                    break;
                case MSG_DATA_LINK:
                    processServiceDataLink(bundle);
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    });

    /**
     * What codes used by the service when messaging this client, matched in handleMessage above.
     */
    static final int MSG_UPDATE_STATE = 0;
    static final int MSG_REQUEST_EMAIL = 1;
    static final int MSG_DATA_LINK = 2;


    public MainActivityMessageManager(MainActivity main_activity) {

        main_activity_m = main_activity;
        mBound = false;

    }

    /**
     * Both conditions are needed. mBound is true as soon as bindService succeeds, but mService
     * arrives only in onServiceConnected; after onServiceDisconnected, mBound is still true while
     * mService is null.
     */
    public boolean isConnected() {

        return (mBound&&(mService!=null));

    }

    private void processServiceDataLink(Bundle bundle) {

        MyLogger.output("MainActivityMessageManager.processServiceDataLink");

        String datalink = bundle.getString("datalink");

        DialogFragment df = (DialogFragment) main_activity_m.getFragmentManager()
                .findFragmentByTag("WaitingOnServerDialog");

        // If the user has already closed the waiting dialog, the link is dropped rather than
        // opened.
        if(df!=null && df.isVisible()) {

            df.dismiss();

            // The link is relative: it is joined to Constants.RAILS_SITE_ADDRESS with a slash and
            // opened in a viewer app.
            String url = String.format("%s/%s",Constants.RAILS_SITE_ADDRESS,datalink);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            main_activity_m.startActivity(i);

        }

    }

    // message manager style delegates
    ///////////////////////////////////////////////////////////////

    private void processServiceStateData(Bundle bundle) {

        MyLogger.output("MainActivityMessageManager.processServiceStateData");

        String user = bundle.getString("app_install_id");
        long pulse_ts = bundle.getLong("pulse_ts");
        boolean is_tracking = bundle.getBoolean("is_tracking");

        // Bundle.getBoolean returns false for a missing key, so a bundle without is_tracking
        // reports DATA_INACTIVE. Either report clears the activity's preference lag.
        if(is_tracking) {
            main_activity_m.onTrackingStateAvailable(StateManager.State.DATA_ACTIVE);
        }
        else {
            main_activity_m.onTrackingStateAvailable(StateManager.State.DATA_INACTIVE);
        }

        // The latitude key alone signals a location; longitude and latlong_ts are then read
        // without checks.
        if(bundle.containsKey("latitude")) {
            Double latitude = bundle.getDouble("latitude");
            Double longitude = bundle.getDouble("longitude");
            Long timestamp = bundle.getLong("latlong_ts");
            main_activity_m.onTimestampedLocationAvailable(latitude,longitude,timestamp);
        }

        if(bundle.containsKey("email")) {

            String email = bundle.getString("email");

        }

        if(bundle.containsKey("upgrade_link")) {

            String upgrade_link = bundle.getString("upgrade_link");

            // Looking up the existing dialog by tag stops each new state update from stacking
            // another upgrade dialog.
            Fragment prev = main_activity_m.getFragmentManager().findFragmentByTag("SuggestUpgradeDialogFragment");

            if (prev == null) {
                    DialogFragment df = SuggestUpgradeDialogFragment.newInstance(upgrade_link);
                    df.show(main_activity_m.getFragmentManager(),"SuggestUpgradeDialogFragment");
            }

        }

    }

    public void processServiceRequestEmail() {

        // The activity's dialog state decides whether this opens the picker, reopens the fallback
        // dialog or does nothing.
        main_activity_m.pickUserAccountAsync();

    }

    // Send service messages
    ///////////////////////////////////////////////////////////////

    public void sendServiceStartTracking() {
        MyLogger.output("MessageManager.sendServiceStartTracking()");
        if(isConnected()) {

            // The transitional state is reported before sending. Besides updating the
            // StateManager, this clears the activity's preference lag during the listener's own
            // call.
            main_activity_m.onTrackingStateAvailable(StateManager.State.ACTIVATING);

            try {
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_START_TRACKING);
                mService.send(msg);
            }
            catch (RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceStopTracking() {
        MyLogger.output("MessageManager.sendServiceStopTracking()");
        if(isConnected()) {

            main_activity_m.onTrackingStateAvailable(StateManager.State.DEACTIVATING);

            try {
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_STOP_TRACKING);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceRegisterClient() {
        MyLogger.output("MessageManager.sendServiceRegisterClient()");
        if(isConnected()) {
            try {
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_REGISTER_CLIENT);
                // replyTo is how the service learns where to send its updates to this client.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceUnregisterClient() {
        MyLogger.output("MessageManager.sendServiceUnregisterClient()");
        if(isConnected()) {
            try {
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceDataLinkRequest(int tracking_service_message_id) {
        MyLogger.output("MessageManager.sendServiceDataLinkRequest()");
        if(isConnected()) {
            try {
                // The caller chooses the request, for example MSG_MAP_DATA_LINK_REQUEST or
                // MSG_RAW_DATA_LINK_REQUEST; the reply comes back as MSG_DATA_LINK.
                Message msg = Message.obtain(null,tracking_service_message_id);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceCheckVersionRequest() {
        MyLogger.output("MessageManager.sendServiceCheckVersionRequest()");
        if(isConnected()) {
            try {
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_CHECK_VERSION_REQUEST);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceRegisterEmail(String email) {

        MyLogger.output(String.format("MessageManager.sendServiceRegisterEmail(%s)",email));

        if(isConnected()) {

            try {
                Bundle bundle = new Bundle();
                // A String is Serializable, so putSerializable stores it under "email".
                bundle.putSerializable("email",email);
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_REGISTER_EMAIL_REQUEST,bundle);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }
        }
    }

    public void sendServiceShutdownRequest() {

        MyLogger.output("MessageManager.sendServiceShutdownRequest()");

        if(isConnected()) {

            try {
                Bundle bundle = new Bundle();
                Message msg = Message.obtain(null,TrackingServiceMessageManager.MSG_SHUTDOWN_REQUEST,bundle);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }

        }

    }

    public void sendServiceClearUpgradeLink() {

        MyLogger.output("MessageManager.sendServiceClearUpgradeLink()");

        if(isConnected()) {

            try {
                Bundle bundle = new Bundle();
                Message msg = Message.obtain(null, TrackingServiceMessageManager.MSG_CLEAR_UPGRADE_LINK,bundle);
                mService.send(msg);
            }
            catch(RemoteException e) {
                MyLogger.exception(e);
            }

        }

    }

    // Connect to service methods
    ////////////////////////////////////////////////////////////////

    public void startAndBindTrackingService() {

        MyLogger.output("MessageManager.startTrackingService()");
        Intent start_intent = new Intent(main_activity_m, TrackingService.class);
        // The service is started as well as bound, so unbinding in onStop does not by itself stop
        // a started service.
        main_activity_m.startService(start_intent);

        Intent bind_intent = new Intent(main_activity_m, TrackingService.class);
        // BIND_AUTO_CREATE creates the service if needed. mService stays null until
        // onServiceConnected runs.
        mBound = main_activity_m.bindService(bind_intent,this, Context.BIND_AUTO_CREATE);

    }

    public void unbindTrackingService() {

        MyLogger.output("MessageManager.stopTrackingService()");

        // Unregistering must come before unbindService, while isConnected() can still be true;
        // afterwards the send would be skipped.
        sendServiceUnregisterClient();

        if(mBound) {
            main_activity_m.unbindService(this);
        }

        // mService is left as it is here, but isConnected() turns false because mBound is cleared.
        mBound = false;

    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        MyLogger.output("MessageManager.ServiceConnection.onServiceConnected()");
        mService = new Messenger(service);

        // Order on connect: the activity learns CONNECTED, then this client registers for replies,
        // then a version check is requested.
        main_activity_m.onTrackingStateAvailable(StateManager.State.CONNECTED);
        sendServiceRegisterClient();
        sendServiceCheckVersionRequest();

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        MyLogger.output("MessageManager.ServiceConnection.onServiceDisconnected()");
        // The activity is told first, then mService is cleared, so later sends are skipped until
        // the next onServiceConnected.
        main_activity_m.onTrackingStateAvailable(StateManager.State.DISCONNECTED);
        mService = null;

    }

}
