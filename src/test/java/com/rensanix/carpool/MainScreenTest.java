/*
 * Robolectric tests of MainActivity on a simulated CarpoolDevice. Each test builds the device and
 * launches the activity, with or without a started and bound TrackingService. It then acts on
 * views, menu items or dialogs and runs the main looper with CarpoolDevice.idle before checking.
 * The helpers read the status text and the tracking SwitchPreference from the settings fragment.
 * Checks cover the launch state and foreground notification, the missing Play services notice, the
 * drawer notice, the switch's round trip through the service, the account request dialog, the
 * shutdown dialog and the exit button.
 */
package com.rensanix.carpool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3, 4, 9 and 11: the main screen, its switch, account dialogs, drawer and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The status line shows bracketed state names such as [DATA_ACTIVE], compared as plain
     * strings.
     */
    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusStateManager)).getText().toString();
    }

    static SettingsFragment settings(MainActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /**
     * The key must match res/xml/preferences.xml; a key not found gives null and a
     * NullPointerException at first use.
     */
    static SwitchPreference trackingSwitch(MainActivity activity) {
        return (SwitchPreference) settings(activity).findPreference("pref_is_tracking");
    }

    @Test
    public void startShowsTheScreenAndConnectsTheForegroundService() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);

        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        TextView header = (TextView) nav.getHeaderView(0).findViewById(R.id.appVersionTextView);
        // The header shows the app name with the version in brackets; ServerJobsTest expects the
        // same version string in its server requests.
        assertEquals("Carpool [alpha-0.68]", header.getText().toString());
        // Tracking starts on: the switch is checked and the status reads DATA_ACTIVE before any
        // account is picked.
        assertTrue(trackingSwitch(activity).isChecked());
        assertEquals("[DATA_ACTIVE]", status(activity));
        assertEquals(activity.getString(R.string.default_tsloc_on),
                ((TextView) activity.findViewById(R.id.statusLocation)).getText().toString());

        Notification n = shadowOf(device.service()).getLastForegroundNotification();
        assertEquals("collecting carpool match data", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This first notification action is the one ServerJobsTest delivers to turn tracking off.
        assertEquals("TURN OFF", n.actions[0].title.toString());
        // The service asked for an account: the chooser is open.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutPlayServicesTheDialogShowsAndNoServiceStarts() {
        CarpoolDevice device = new CarpoolDevice(false);
        MainActivity activity = device.launch(false);

        assertNotNull(activity.getFragmentManager().findFragmentByTag("GooglePlayDialogFragment"));
        assertEquals(activity.getString(R.string.dialog_google_play_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Without Play services no service is started or bound, so the status stays at CONNECTING.
        assertNull(shadowOf(device.app).getNextStartedService());
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        assertEquals("[CONNECTING]", status(activity));
    }

    @Test
    public void drawerItemsNotYetImplementedShowTheNotice() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the menu can be used with no animation frames to run.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

        // nav_places is a drawer item that only raises the not-yet-implemented alert.
        nav.getMenu().performIdentifierAction(R.id.nav_places, 0);
        CarpoolDevice.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_not_yet_implemented_title), shadowOf(dialog).getTitle().toString());
        // OK only dismisses; idling lets the dismissal finish before the check.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackingSwitchReachesTheServiceWhichSavesIt() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);
        SwitchPreference tracking = trackingSwitch(activity);
        PreferenceScreen screen = settings(activity).getPreferenceScreen();

        // DEACTIVATING shows at once, while the request to the service is still pending. After
        // idling, the service reports tracking off and the status becomes DATA_INACTIVE.
        tracking.performClick(screen);
        assertEquals("[DEACTIVATING]", status(activity));
        CarpoolDevice.idle();
        assertFalse(device.service().isTracking());
        assertEquals("[DATA_INACTIVE]", status(activity));

        // A second click turns tracking back on and ends at DATA_ACTIVE.
        tracking.performClick(screen);
        CarpoolDevice.idle();
        assertTrue(device.service().isTracking());
        assertEquals("[DATA_ACTIVE]", status(activity));
    }

    @Test
    public void withoutAServiceOnlyTheFirstSwitchChangeIsTaken() {
        CarpoolDevice device = new CarpoolDevice(false);
        MainActivity activity = device.launch(false);
        SwitchPreference tracking = trackingSwitch(activity);
        PreferenceScreen screen = settings(activity).getPreferenceScreen();

        // With no bound service the first click unchecks the switch, and the second click leaves
        // it unchecked.
        tracking.performClick(screen);
        assertFalse(tracking.isChecked());
        tracking.performClick(screen);
        assertFalse(tracking.isChecked());
    }

    @Test
    public void noAccountPickedBringsTheAccountRequestDialog() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);

        // A null email makes chooseAccount answer RESULT_CANCELED with no data, which brings up
        // the account request dialog.
        device.chooseAccount(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_account_request_title), shadowOf(dialog).getTitle().toString());
        // Yes reopens the chooser; peek leaves that request queued for the next chooseAccount
        // call.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Back from the chooser, the answered dialog stays closed.
        device.activity_controller.pause().stop().start().resume();
        CarpoolDevice.idle();
        assertFalse(dialog.isShowing());

        // Dismissed without an answer: the next request of the service shows the dialog again.
        device.chooseAccount(null);
        // The dismissal leaves the request unanswered. processServiceRequestEmail is then called
        // directly as the service's next request: the dialog shows again and no chooser opens
        // before it is answered.
        ShadowDialog.getLatestDialog().dismiss();
        CarpoolDevice.idle();
        activity.message_manager_m.processServiceRequestEmail();
        CarpoolDevice.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // No ends the app: the activity finishes, the service stops itself and keeps no email.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        CarpoolDevice.idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(device.service()).isStoppedBySelf());
        assertNull(device.service().getEmail());
    }

    @Test
    public void shutdownAnsweredNoLeavesAllRunning() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);
        // NOTIFICATION_SHUTDOWN arriving as a new intent opens the shutdown dialog. Its No button
        // goes to onCancelServiceShutdown, so the activity, service and status stay as they were.
        device.activity_controller.newIntent(new Intent(MainActivity.NOTIFICATION_SHUTDOWN));
        CarpoolDevice.idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        CarpoolDevice.idle();

        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(device.service()).isStoppedBySelf());
        assertEquals("[DATA_ACTIVE]", status(activity));
    }

    @Test
    public void exitButtonClosesTheScreenAndLeavesTheServiceRunning() {
        CarpoolDevice device = new CarpoolDevice(true);
        MainActivity activity = device.launch(true);

        // fab is the exit button. The activity finishes and ExitActivity is started next, while
        // the service is not stopped.
        activity.findViewById(R.id.fab).performClick();
        CarpoolDevice.idle();

        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(device.service()).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
