/*
 * Shows a yes/no shutdown question and forwards the answer to the host activity. onAttach keeps
 * the activity as the listener. Each button calls onDoServiceShutdown or onCancelServiceShutdown
 * on it, so the host decides what stopping means.
 */
package com.rensanix.carpool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to turn tracking off and quit; the answer goes to the host's
 * IShutdownDialogListener.
 */
public class ShutdownDialogFragment extends DialogFragment {
    /**
     * Set only in onAttach; both button handlers call it, so the fragment must be attached before
     * either button is pressed.
     */
    IShutdownDialogListener listener_m;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The cast throws ClassCastException when the host activity does not implement
        // IShutdownDialogListener.
        listener_m = (IShutdownDialogListener) act;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.output("ShutdownDialogFragment.onCreateDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_shutdown_title)
               .setMessage(R.string.dialog_shutdown_message)
               .setPositiveButton(R.string.yes,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               MyLogger.output("ShutdownDialogFragment.onCreateDialog().onClick(positive_button)");
                               // Yes hands the shutdown to the host; the dialog itself does
                               // nothing else.
                               listener_m.onDoServiceShutdown();
                           }
                       })
               .setNegativeButton(R.string.no,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               MyLogger.output("ShutdownDialogFragment.onCreateDialog().onClick(negative_button)");
                               listener_m.onCancelServiceShutdown();
                           }
                       });
        return builder.create();
    }
}
