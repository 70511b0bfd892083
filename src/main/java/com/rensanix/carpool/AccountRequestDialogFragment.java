/*
 * Shows a non-cancelable alert with OK and Quit buttons and reports the user's choice to the
 * hosting activity, which must implement IAccountRequestDialogListener. Each button sets
 * was_clicked_m before calling its listener method. onDismiss also runs when a button closes the
 * dialog, so it reports a dismissal only when the dialog closed some other way.
 */
package com.rensanix.carpool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AccountRequestDialogFragment extends DialogFragment {
    IAccountRequestDialogListener listener_m;
    /**
     * False from each onCreateDialog until a button is pressed; onDismiss reads it so a click does
     * not also produce a dismiss callback.
     */
    private boolean was_clicked_m;


    public interface IAccountRequestDialogListener {
        void onAccountRequestDialogOk();
        void onAccountRequestDialogQuit();
        void onAccountRequestDialogDismiss();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Throws ClassCastException if the activity does not implement the listener interface, so
        // a host without it fails at attach time.
        listener_m = (IAccountRequestDialogListener) act;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.output("AccountRequestDialogFragment.onCreateDialog()");

        was_clicked_m = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_account_request_title)
               .setMessage(R.string.dialog_account_request_message)
               .setPositiveButton(R.string.ok,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               MyLogger.output("AccountRequestDialogFragment.onCreateDialog().onClick(positive_button)");
                               was_clicked_m = true;
                               listener_m.onAccountRequestDialogOk();
                           }
                       })
               .setNegativeButton(R.string.quit,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               MyLogger.output("AccountRequestDialogFragment.onCreateDialog().onClick(negative_button)");
                               was_clicked_m = true;
                               listener_m.onAccountRequestDialogQuit();
                           }
                       });
        // Blocks back-key and outside-touch cancellation, which leaves the two buttons as the
        // user's only way to close the dialog.
        setCancelable(false);

        return builder.create();
    }

    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        if ( !was_clicked_m ) {
            listener_m.onAccountRequestDialogDismiss();
        }
    }
}
