/*
 * Asks whether to resend a message and, on the positive button, passes the message id from the
 * "msg_i" argument to the target fragment through OnResendMessageListener. The target is captured
 * in onCreate and also receives every dismissal as a DialogInterface.OnDismissListener. A failed
 * cast in either path only logs the stack trace.
 */
package com.ralratra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;

import com.ralratra.R;

public class ResendMessageDialog extends AppCompatDialogFragment
    implements DialogInterface.OnClickListener {

  public interface OnResendMessageListener {

    void onResendMessage(int messageId);

  }

  private Fragment targetFragment;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Kept in a field so both handlers use it; when no target was set it is null and both skip
    // their callback.
    targetFragment = getTargetFragment();

  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final Activity activity = getActivity();
    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
    dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
    dialogBuilder.setNegativeButton(R.string.dialog_no, null);
    dialogBuilder.setTitle(R.string.resend_message);
    dialogBuilder
        .setView(LayoutInflater.from(activity).inflate(R.layout.dialog_message_sending, null));
    return dialogBuilder.create();

  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {

    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        if (targetFragment != null) {
          // The id is read only on a positive click with a target set; a missing key reads as 0.
          final Bundle arguments = getArguments();
          final int messageId = arguments.getInt("msg_i");
          try {
            final OnResendMessageListener onResendMessageListener =
                (OnResendMessageListener) targetFragment;
            onResendMessageListener.onResendMessage(messageId);
          } catch (final ClassCastException exception) {
            exception.printStackTrace();
          }
        }
        // Dismissed after the callback whether or not a target exists or the cast succeeded, which
        // in turn runs onDismiss below.
        this.dismiss();
        break;
      default:
        break;
    }

  }

  @Override
  public void onDismiss(final DialogInterface dialog) {

    super.onDismiss(dialog);
    // A missing target leaves the dismissal unforwarded; a target that is not an OnDismissListener
    // only logs the stack trace.
    if (targetFragment != null) {
      try {
        final DialogInterface.OnDismissListener onDismissListener =
            (DialogInterface.OnDismissListener) targetFragment;
        onDismissListener.onDismiss(dialog);
      } catch (final ClassCastException exception) {
        exception.printStackTrace();
      }
    }

  }

}
