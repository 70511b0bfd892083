/*
 * Shows an upgrade prompt that cannot be cancelled, with the link passed through the fragment
 * arguments so it is still there when the fragment is re-created. onAttach casts the host activity
 * to both listener interfaces, and the two dialog buttons use them: either button first asks the
 * host to clear its stored upgrade link, and Upgrade then starts an UpgradeAppTask on the server
 * address joined with the link.
 */
package com.rensanix.carpool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SuggestUpgradeDialogFragment extends DialogFragment {
  public interface ISuggestUpgradeDialogListener {
    void onClearUpgradeLink();
  }
  ISuggestUpgradeDialogListener listener_m;
  UpgradeAppTask.IApkInstaller apk_installer_m;

  /**
   * Build the fragment through this factory; one made with the bare constructor has no arguments,
   * and reading them in onCreateDialog would fail.
   */
  static SuggestUpgradeDialogFragment newInstance(String version_link) {
    SuggestUpgradeDialogFragment f = new SuggestUpgradeDialogFragment();
    Bundle args = new Bundle();
    args.putString("version_link",version_link);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement both interfaces, or these casts throw ClassCastException
    // when the fragment attaches.
    listener_m = (ISuggestUpgradeDialogListener)activity;
    apk_installer_m = (UpgradeAppTask.IApkInstaller)activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MyLogger.output("SuggestUpgradeDialogFragment.onCreateDialog()");

    final String version_link = getArguments().getString("version_link");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(R.string.dialog_suggest_upgrade_title)
        .setMessage(R.string.dialog_suggest_upgrade_message)
        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            listener_m.onClearUpgradeLink();
            MyLogger.output("SuggestUpgradeDialogFragment.onCreateDialog().onClick(positive_button)");
            // The link is appended as it is with nothing in between, so any separating slash must
            // already be in one of the two parts.
            String url = String.format("%s%s", Constants.RAILS_API_ADDRESS, version_link);
            new UpgradeAppTask(apk_installer_m).execute(url);
          }
        })
        .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            listener_m.onClearUpgradeLink();
            MyLogger.output("SuggestUpgradeDialogFragment.onCreateDialog().onClick(negative_button)");
          }
        });
    // With cancelling off, the back button and taps outside are ignored, so the dialog closes
    // through a button, and both buttons clear the link.
    setCancelable(false);
    return builder.create();
  }
}
