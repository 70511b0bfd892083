/*
 * Shows a plain alert with a title, a message and an OK button, and logs both its creation and the
 * OK press; the click handler only logs, and the alert closes on OK.
 */
package com.rensanix.carpool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class NotYetImplementedDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.output("NotYetImplementedDialogFragment.onCreateDialog()");
        // The builder takes the hosting activity as its context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_not_yet_implemented_title)
                .setMessage(R.string.dialog_not_yet_implemented_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyLogger.output("NotYetImplementedDialogFragment.onCreateDialog().onClick(positive_button)");
                    }
                });
        // create() builds the dialog without showing it; the DialogFragment shows and dismisses
        // it.
        return builder.create();
    }
}
