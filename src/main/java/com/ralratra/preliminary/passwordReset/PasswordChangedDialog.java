/*
 * Shows a confirmation alert for a completed password change, with this fragment handling its
 * single "Yes" button; pressing it pops the back stack of the fragment manager that holds the
 * target fragment.
 */
package com.ralratra.preliminary.passwordReset;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralratra.R;

public class PasswordChangedDialog
	extends AppCompatDialogFragment
	implements
	DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog (
		final Bundle savedInstanceState) {

		final Activity activity = getActivity ();
		final Dialog dialog = new AlertDialog.Builder (activity, R.style.PDFDialogTheme)
			.setTitle (R.string.passwordChangedDialogTitle)
			.setMessage (R.string.passwordChangedDialogMessage)
			.setPositiveButton (android.R.string.yes, this)
			.setIcon (android.R.drawable.ic_dialog_info)
			.setCancelable (false)
			.create ();
		return dialog;
	}

	@Override
	public void onClick (
		final DialogInterface dialog,
		final int which) {

		// Only a positive button is set, so this branch handles the one button the dialog offers.
		if (which == Dialog.BUTTON_POSITIVE) {
			// Click on "Yes".
			final Fragment passwordResetFragment = getTargetFragment ();
			passwordResetFragment.getFragmentManager ().popBackStack ();
		}
	}
}
