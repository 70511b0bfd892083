/*
 * Builds a one-button alert telling the user that Google Play services is required.
 */
package com.rensanix.carpool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Notice dialog with a single OK button: the app needs Google Play services.
 */
public class GooglePlayDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.output("GooglePlayDialogFragment.onCreateDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_google_play_title)
                .setMessage(R.string.dialog_google_play_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The handler only logs, because pressing an AlertDialog button already
                    // dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        MyLogger.output("GooglePlayDialogFragment.onCreateDialog().onClick(positive_button)");
                    }
                });
        return builder.create();
    }
}
