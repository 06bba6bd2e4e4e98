/*
 * Builds the information dialog PasswordResetFragment shows after the server reports that a reset
 * code was sent; its OK button has a null listener, so pressing it only closes the dialog.
 */
package com.ralratra.preliminary.passwordReset;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralratra.R;

public class ResetCodeSentToMailDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.congratulations)
                .setMessage(R.string.password_reset_code_sent)
                .setPositiveButton(R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .create();
        return dialog;
    }
}
