/*
 * Launches the app on a simulated device, prints the main screen, answers the account chooser with
 * the test account and prints the screen again, so the start can be watched rather than asserted.
 * print() gathers the drawer's version text, the tracking switch title and state, the two status
 * lines and the service's last foreground notification into one block on standard output.
 */
package com.rensanix.carpool;

import android.app.Notification;
import android.preference.SwitchPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test: `mvn test` leaves it out).
 * Run with: mvn -q test -Dtest=StartCarpool [-Dcarpool.api_address=http://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class StartCarpool {

    @Test
    public void start() {
        // Sends Android log output to standard output, so the app's log lines appear between the
        // printed screens.
        ShadowLog.stream = System.out;
        CarpoolDevice device = new CarpoolDevice(true);
        device.launch(true);
        print(device, "after launch");
        device.chooseAccount(CarpoolDevice.ACCOUNT);
        print(device, "after the account chooser answered");
    }

    private static void print(CarpoolDevice device, String when) {
        MainActivity activity = device.activity();
        SwitchPreference tracking = MainScreenTest.trackingSwitch(activity);
        // The service must have shown a foreground notification by now; without one n is null and
        // the dump fails.
        Notification n = shadowOf(device.service()).getLastForegroundNotification();
        StringBuilder sb = new StringBuilder("\n==== main screen, " + when + " ====\n");
        sb.append("drawer header:  ").append(text(activity, R.id.appVersionTextView)).append('\n');
        sb.append("switch:         ").append(tracking.getTitle()).append(tracking.isChecked() ? " [on]" : " [off]").append('\n');
        sb.append("status:         ").append(text(activity, R.id.statusStateManager)).append('\n');
        sb.append("location:       ").append(text(activity, R.id.statusLocation)).append('\n');
        sb.append("notification:   ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .append(" / action ").append(n.actions[0].title).append('\n');
        System.out.println(sb);
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
