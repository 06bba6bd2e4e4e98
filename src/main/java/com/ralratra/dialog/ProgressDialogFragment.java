/*
 * Shows a platform ProgressDialog with the please-wait message and makes it non-cancelable, so
 * back and outside touches cannot close it; the caller must dismiss it.
 */
package com.ralratra.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralratra.R;

public class ProgressDialogFragment extends AppCompatDialogFragment {

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.please_wait));
    return progressDialog;

  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    // Set through the fragment because DialogFragment applies its own cancelable flag to the
    // dialog it shows.
    setCancelable(false);

  }

}
