/*
 * Shows the waiting_on_server layout as a frameless, translucent dialog whose cancel button logs
 * the press and dismisses the dialog.
 */
package com.rensanix.carpool;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A frameless, translucent dialog shown while waiting on the server.
 * Use the {@link WaitingOnServerDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WaitingOnServerDialog extends DialogFragment {


    /**
     * Sets no arguments bundle, so the fragment carries no state that needs restoring.
     */
    public static WaitingOnServerDialog newInstance() {
        WaitingOnServerDialog fragment = new WaitingOnServerDialog();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the frameless
        // translucent look to take effect.
        setStyle(STYLE_NO_FRAME,android.R.style.Theme_Translucent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing attachToRoot false leaves it to DialogFragment to place the view in its dialog.
        View view = inflater.inflate(R.layout.waiting_on_server,container,false);

        Button cancel = (Button)view.findViewById(R.id.cancel_waiting_on_server);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyLogger.output("WaitingOnServerDialog.onCreateView().onClick() -- cancel button pushed");

                Dialog d = getDialog();
                // getDialog returns null when the fragment is not shown as a dialog, so the check
                // prevents a NullPointerException on click in that case.
                if (d != null) {
                    getDialog().dismiss();
                }
            }
        });

        return view;
    }

}
