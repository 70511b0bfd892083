/*
 * Hosts the main screen, which starts and binds the tracking service through a
 * MainActivityMessageManager and shows the service's condition through a StateManager. The message
 * manager calls back into pickUserAccountAsync, onTrackingStateAvailable and
 * onTimestampedLocationAvailable as service messages arrive. User actions go out as send calls on
 * that same manager: the tracking preference, drawer items, the shutdown button and dialog
 * answers. Binding happens in onStart and unbinding in onStop, so the service connection spans the
 * started period of the activity. An int dialog state, kept across recreation, stops the account
 * picker and its fallback dialog from being opened twice.
 */
package com.rensanix.carpool;

import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

// Main Activity
/////////////////////////////////////////////////////////////////
public class MainActivity extends AppCompatActivity implements
        IShutdownDialogListener,
        AccountRequestDialogFragment.IAccountRequestDialogListener,
        NavigationView.OnNavigationItemSelectedListener,
        SuggestUpgradeDialogFragment.ISuggestUpgradeDialogListener,
        UpgradeAppTask.IApkInstaller {

    /**
     * Intent action checked by processPassedIntent; an intent carrying it, whether at launch or
     * through onNewIntent, opens the shutdown confirmation dialog.
     */
    public static final String NOTIFICATION_SHUTDOWN = "com.rensanix.carpool.NOTIFICATION_SHUTDOWN";

    // Account picking
    static final int PICK_USER_ACCOUNT_ASYNC = 1000;


    /**
     * Int constants naming which email UI is active. NONE lets pickUserAccountAsync launch the
     * picker. PICK_USER is set while the picker activity is open, so repeated requests are
     * ignored. ACCOUNT_REQUEST is set while the fallback dialog is up or after it was dismissed
     * unanswered, so the next request reopens that dialog.
     */
    private final class EmailDialogState {

        public final static int NONE=0;
        public final static int PICK_USER=1;
        public final static int ACCOUNT_REQUEST=2;

    }
    /**
     * Written in onSaveInstanceState and read back in onRestoreInstanceState, so a recreation
     * during account picking keeps the same state instead of opening a second picker.
     */
    private int dialog_state_m = EmailDialogState.NONE;

    MainActivityMessageManager message_manager_m;
    StateManager state_manager_m;

    /**
     * Set by the tracking preference listener when a toggle is accepted, and cleared by
     * onTrackingStateAvailable; while set, further toggles are refused.
     */
    boolean preference_lagged_change_m;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLogger.output(String.format("MainActivity.onActivityResult(%d)",requestCode));

        switch(requestCode) {

            // Only the account picker's result is handled. resultCode is not checked; whether data
            // is null alone decides between the email path and the fallback dialog.
            case PICK_USER_ACCOUNT_ASYNC:

                if(data==null) {

                    // No account was picked, fall back to the account request dialog
                    dialog_state_m = EmailDialogState.ACCOUNT_REQUEST;
                    DialogFragment df = new AccountRequestDialogFragment();
                    df.show(getFragmentManager(),"AccountRequestDialogFragment");

                }
                else {

                    dialog_state_m = EmailDialogState.NONE;

                    // Normal case, email is selected
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Toast.makeText(this,email,Toast.LENGTH_SHORT).show();

                    // The manager sends this only while connected to the service, so an email
                    // picked while unbound is not delivered.
                    message_manager_m.sendServiceRegisterEmail(email);

                }

                break;

            default:
                break;

        }

    }

    // Account Request Listener (if an account is not picked when the account picker activity is dismissed
    // the fall-back dialog is shown)
    //////////////////////////////////////////////

    @Override
    public void onAccountRequestDialogOk() {

        MyLogger.output("MainActivity.onAccountRequestDialogOk()");
        // The state must return to NONE first, because pickUserAccountAsync launches the picker
        // only from NONE; left at ACCOUNT_REQUEST it would just reopen this dialog.
        dialog_state_m = EmailDialogState.NONE;
        pickUserAccountAsync();

    }

    @Override
    public void onAccountRequestDialogQuit() {

        MyLogger.output("MainActivity.onAccountRequestDialogQuit()");
        dialog_state_m = EmailDialogState.NONE;
        // Quitting from the account dialog takes the same path as a confirmed shutdown: the
        // service is asked to stop and the app exits.
        onDoServiceShutdown();

    }

    @Override
    public void onAccountRequestDialogDismiss() {

        MyLogger.output("MainActivity.onAccountRequestDialogDismiss()");
        // A dismissal without an answer keeps ACCOUNT_REQUEST, so the next email request from the
        // service reopens this dialog rather than the picker.
        dialog_state_m = EmailDialogState.ACCOUNT_REQUEST;

    }

    // Called by message manager when the tracking service requests an email
    //////////////////////////////////////////////////////////////////////////////////

    public void pickUserAccountAsync() {

        MyLogger.output(String.format("MainActivity.pickUserAccountAsync(%s)",String.valueOf(dialog_state_m)));

        // Nothing happens in PICK_USER, so requests arriving while the picker activity is still
        // open are dropped.
        if(dialog_state_m == EmailDialogState.NONE) {

            dialog_state_m = EmailDialogState.PICK_USER;
            String[] accountTypes = new String[]{"com.google"};
            // Only Google accounts are offered, and with alwaysPromptForAccount false the chooser
            // may be skipped when exactly one such account exists.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
            startActivityForResult(intent, PICK_USER_ACCOUNT_ASYNC);

        }
        else if(dialog_state_m == EmailDialogState.ACCOUNT_REQUEST) {

            DialogFragment df = new AccountRequestDialogFragment();
            df.show(getFragmentManager(),"AccountRequestDialogFragment");

        }

    }

    private void processPassedIntent(Intent intent) {

        MyLogger.output("MainActivity.processPassedIntent() --");

        // Comparing from the constant side keeps an intent with a null action from throwing.
        if(NOTIFICATION_SHUTDOWN.equals(intent.getAction())) {

            MyLogger.output("                                   -- NOTIFICATION_SHUTDOWN");
            DialogFragment df = new ShutdownDialogFragment();
            df.show(getFragmentManager(),"ShutdownDialogFragment");

        }

    }

    // interface implementation for IShutdownDialogLister (onDoServiceShutdown(), onCancelSerivceShutdown())
    //////////////////////////////////////////////////////////////////////////////////////////

    public void onDoServiceShutdown() {

        MyLogger.output("MainActivity.onDoServiceShutdown()");
        Toast.makeText(getBaseContext(), "shutting down", Toast.LENGTH_SHORT).show();
        // The null check covers calls made after onDestroy has cleared the manager. The shutdown
        // request is sent before unbinding because every send requires a live connection.
        if (message_manager_m != null) {
            message_manager_m.sendServiceShutdownRequest();
            message_manager_m.unbindTrackingService();
        }
        ExitActivity.exitApplication(this);

    }

    public void onCancelServiceShutdown() {
        // Do nothing
    }

    // interface implementation for ISuggestUpgradeDialogLister (onClearUpgradeLink())
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClearUpgradeLink() {

        MyLogger.output("MainActivity.onClearUpgradeLink()");
        // There is no null check here, so this relies on the activity not having been destroyed
        // yet.
        message_manager_m.sendServiceClearUpgradeLink();

    }

    // interface implementation for IApkInstaller (onApkReady())
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onApkReady(File apkfile) {

        MyLogger.output("MainActivity.onApkReady()");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI with the package-archive MIME type hands the APK to the system installer;
        // FLAG_ACTIVITY_NEW_TASK runs the installer in its own task.
        intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    private void doActivityShutdown() {

        MyLogger.output("MainActivity.onCancelServiceShutdown()");
        // Unlike onDoServiceShutdown, no shutdown request is sent here; only the binding is
        // dropped before the app exits.
        state_manager_m.setState(StateManager.State.DISCONNECTING);
        if(message_manager_m!=null) message_manager_m.unbindTrackingService();
        ExitActivity.exitApplication(this);

    }

    // Notify methods called by message manager when tracking service state is updated
    //////////////////////////////////////////////////////////////////////////////////
    public void onTrackingStateAvailable(StateManager.State state) {

        state_manager_m.setState(state);

        // Any state report clears the lag. When connected, sendServiceStartTracking and
        // sendServiceStopTracking report ACTIVATING or DEACTIVATING through this method
        // themselves, so the lag set by the preference listener is cleared during that same call.
        // It stays set only when the send was skipped for lack of a connection.
        preference_lagged_change_m = false;


    }

    // Notify timestamp+location available on tracking service pulse
    ///////////////////////////////////////////////////////////////////////////////
    public void onTimestampedLocationAvailable(double latitude, double longitude, long timestamp){

        // Called from the manager's state handler only when the service's bundle carries a
        // latitude.
        state_manager_m.setLocation(latitude,longitude);
        state_manager_m.setTimestamp(timestamp);

    }

    // interface implementation for OnNavigationItemSelectedListener
    //////////////////////////////////////////////////////////////////////////////
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Both dialogs are built on every click, but at most one is shown.
        DialogFragment nyi = new NotYetImplementedDialogFragment();
        DialogFragment wos = new WaitingOnServerDialog();

        // The week and data items show a waiting dialog tagged "WaitingOnServerDialog" and ask the
        // service for a link. MainActivityMessageManager.processServiceDataLink finds the dialog
        // by that tag and opens the link only if the dialog is still visible, so the tag strings
        // must match.
        if (id == R.id.nav_week) {
            wos.show(getFragmentManager(),"WaitingOnServerDialog");
            message_manager_m.sendServiceDataLinkRequest(TrackingServiceMessageManager.MSG_MAP_DATA_LINK_REQUEST);
        } else if (id == R.id.nav_places) {
            nyi.show(getFragmentManager(),"NotYetImplementedDialogFragment");
        } else if (id == R.id.nav_connections) {
            nyi.show(getFragmentManager(),"NotYetImplementedDialogFragment");
        } else if (id == R.id.nav_data) {
            wos.show(getFragmentManager(),"WaitingOnServerDialog");
            message_manager_m.sendServiceDataLinkRequest(TrackingServiceMessageManager.MSG_RAW_DATA_LINK_REQUEST);
        } else if (id == R.id.nav_share) {
            nyi.show(getFragmentManager(),"NotYetImplementedDialogFragment");
        } else if (id == R.id.nav_like) {
            nyi.show(getFragmentManager(),"NotYetImplementedDialogFragment");
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false;
    }

    // Activity lifecycle functions
    //////////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyLogger.output("MainActivity.onCreate()");

        // Both managers must exist before onStart, which uses them to set CONNECTING and to bind
        // the service.
        message_manager_m = new MainActivityMessageManager(this);
        state_manager_m = new StateManager(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set background image based on device
        /////////////////////////////////////////////////////////////////

        Point size = ImageUtil.getDeviceScaledDimensions();
        ImageView mImageView = (ImageView) findViewById(R.id.bg_imageview);
        // The background is decoded down-sampled to the device-scaled size rather than at full
        // resolution.
        Bitmap bitmap = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.mm, size.x, size.y);
        mImageView.setImageBitmap(bitmap);

        // preferences
        ///////////////////////////////////////////////////////////
        Preference pref_is_tracking = ((PreferenceFragment)getFragmentManager()
                .findFragmentById(R.id.settings_fragment))
                .findPreference("pref_is_tracking");

        preference_lagged_change_m = false;

        // Returning false from onPreferenceChange makes the preference keep its old value, which
        // is how toggles are refused during the lag.
        pref_is_tracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean result;

                if(preference_lagged_change_m) {

                    // Reject changes until the tracking service reports its state
                    // (onTrackingStateAvailable() clears the lag)
                    result = false;

                } else {

                    preference_lagged_change_m = true;

                    // The cast assumes pref_is_tracking is a two-state preference whose new value
                    // is a Boolean.
                    boolean is_tracking = (Boolean) newValue;

                    String msg = String.format("tracking %s",(is_tracking)?"on":"off");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();

                    // Read into a local so the null check and the send use the same reference,
                    // since onDestroy sets the field to null.
                    MainActivityMessageManager mm = message_manager_m;
                    if(mm!=null) {
                        if(is_tracking) mm.sendServiceStartTracking(); else mm.sendServiceStopTracking();
                    }
                    result = true;

                }

                return result;

            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button exits through doActivityShutdown, which leaves the service's
                // tracking state as it is.
                doActivityShutdown();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState after the listener is attached so the toolbar's drawer indicator matches the
        // drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // edit version number for nav bar
        ///////////////////////////////////////////////////////////
        View header_layout = navigationView.getHeaderView(0);
        // The header text from the layout gets Constants.APP_VERSION appended in brackets, giving
        // "label [version]".
        TextView tv = (TextView) header_layout.findViewById(R.id.appVersionTextView);
        StringBuffer sb = new StringBuffer();
        sb.append(tv.getText().toString());
        sb.append(" [");
        sb.append(Constants.APP_VERSION);
        sb.append("]");
        tv.setText(sb.toString());

        // Intents delivered at launch are handled here; later ones arrive through onNewIntent.
        processPassedIntent(getIntent());

    }

    @Override
    protected void onStart() {

        MyLogger.output("MainActivity.onStart()");
        super.onStart();

        // The state stays CONNECTING until onServiceConnected reports CONNECTED. Without Google
        // Play services the tracking service is never started, and a dialog is shown instead.
        state_manager_m.setState(StateManager.State.CONNECTING);
        GoogleApiAvailability gms_avail = GoogleApiAvailability.getInstance();
        if(gms_avail.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            message_manager_m.startAndBindTrackingService();
        } else {
            DialogFragment df = new GooglePlayDialogFragment();
            df.show(getFragmentManager(),"GooglePlayDialogFragment");
        }

    }

    @Override
    protected void onStop() {

        MyLogger.output("MainActivity.onStop()");
        super.onStop();
        // Unbinding on every stop pairs with the bind in onStart; the manager also unregisters
        // this client from the service first.
        state_manager_m.setState(StateManager.State.DISCONNECTING);
        message_manager_m.unbindTrackingService();


    }

    @Override
    protected void onDestroy() {

        MyLogger.output("MainActivity.onDestroy()");
        super.onDestroy();
        // Clearing the managers is why onDoServiceShutdown and the preference listener null-check
        // the message manager.
        state_manager_m = null;

        message_manager_m = null;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLogger.output("MainActivity.onSaveInstanceState()");
        // Only the email dialog state is saved, under the key "dialog_state" that
        // onRestoreInstanceState reads.
        outState.putInt("dialog_state",dialog_state_m);
        MyLogger.output(String.format("                                   -- dialog_state: %s",
                String.valueOf(dialog_state_m)));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        MyLogger.output("MainActivity.onRestoreInstanceState() --");
        // Falls back to NONE when the key is absent.
        dialog_state_m = savedInstanceState.getInt("dialog_state",EmailDialogState.NONE);
        MyLogger.output(String.format("                                      -- dialog_state: %s",
                String.valueOf(dialog_state_m)));
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        processPassedIntent(intent);

    }

}
