/*
 * Asks the user to confirm logging out and, on the positive button, ends the app session through
 * AppSession using the hosting MainActivity. The negative button has no listener and only closes
 * the dialog.
 */
package com.ralratra.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;

import com.ralratra.R;
import com.ralratra.helper.AppSession;
import com.ralratra.main.MainActivity;

public class LogOutConfirmationDialog extends AppCompatDialogFragment
    implements DialogInterface.OnClickListener {

  /**
   * Set in onCreateDialog and read by onClick; the host activity is cast to MainActivity, so the
   * dialog must be shown from it.
   */
  private MainActivity activity;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    activity = (MainActivity) getActivity();
    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
    dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
    dialogBuilder.setNegativeButton(R.string.dialog_no, null);
    dialogBuilder.setTitle(R.string.logOut);
    dialogBuilder
        .setView(LayoutInflater.from(activity).inflate(R.layout.dialog_logout_confirmation, null));
    return dialogBuilder.create();

  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {

    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        // The session singleton is looked up with the activity as context, and the same activity
        // is passed to end.
        AppSession.getInstance(activity).end(activity);
        break;
      default:
        break;
    }

  }

}
