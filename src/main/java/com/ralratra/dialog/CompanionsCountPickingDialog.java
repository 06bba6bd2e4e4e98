/*
 * Shows an alert dialog with a number picker limited to 1 through 12 and reports the picked value
 * to the fragment set as this dialog's target. The picker starts from the int under "m_n_c_c" in
 * the arguments, or in the saved state after recreation. onSaveInstanceState writes the current
 * value back under the same key, so a rotation keeps the user's choice. The target fragment is
 * captured in onCreate and used twice: onClick passes the value through
 * OnCompanionsCountPickedListener, and onDismiss forwards the dismissal to it.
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
import android.view.View;
import android.widget.NumberPicker;

import com.ralratra.R;
import com.ralratra.view.style.NumberPickerStylist;

public class CompanionsCountPickingDialog extends AppCompatDialogFragment
    implements DialogInterface.OnClickListener {

  /**
   * Implemented by the target fragment to receive the picked count; it is called only when the
   * positive button is pressed.
   */
  public interface OnCompanionsCountPickedListener {

    void onCompanionsCountPicked(int companionsCount);

  }

  private NumberPicker neededCompanionsCountInput;
  private Fragment targetFragment;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Captured once here so the click and dismiss handlers both reach the same target.
    targetFragment = getTargetFragment();

  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final Activity activity = getActivity();
    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
    // Only the positive button gets this listener; cancel passes null, so it just closes the
    // dialog without a callback.
    dialogBuilder.setPositiveButton(R.string.dialog_ok, this);
    dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
    dialogBuilder.setTitle(R.string.select_needed_companions_count);
    final View view =
                        LayoutInflater.from(activity).inflate(R.layout.dialog_companions_count_picking,
                                                              null);
    neededCompanionsCountInput =
        (NumberPicker) view.findViewById(R.id.input_needed_companions_count);
    // The range is set before setValue so the stored value is fitted into 1..12; a missing key
    // reads as 0, which lies below the minimum.
    neededCompanionsCountInput.setMinValue(1);
    neededCompanionsCountInput.setMaxValue(12);
    // Saved state takes priority, so after recreation the picker shows the user's last value
    // rather than the initial argument.
    final Bundle defaultArgumentContainer = savedInstanceState == null ? getArguments() :
                                                                         savedInstanceState;
    neededCompanionsCountInput.setValue(defaultArgumentContainer
                                            .getInt("m_n_c_c"));
    new NumberPickerStylist(activity, neededCompanionsCountInput).style();
    dialogBuilder.setView(view);
    return dialogBuilder.create();

  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {

    super.onSaveInstanceState(outState);
    outState.putInt("m_n_c_c",
                    neededCompanionsCountInput.getValue());

  }

  /**
   * Every dismissal, whether by OK, cancel or back, is forwarded to the target fragment cast to
   * DialogInterface.OnDismissListener.
   */
  @Override
  public void onDismiss(final DialogInterface dialog) {

    super.onDismiss(dialog);
    ((DialogInterface.OnDismissListener) targetFragment).onDismiss(dialog);

  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {

    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        if (targetFragment != null) {
          try {
            final OnCompanionsCountPickedListener onCompanionsCountPickedListener =
                (OnCompanionsCountPickedListener) targetFragment;
            onCompanionsCountPickedListener
                .onCompanionsCountPicked(neededCompanionsCountInput.getValue());
          } catch (final ClassCastException exception) {
            // A target that does not implement the listener only logs the stack trace, and the
            // picked value is dropped.
            exception.printStackTrace();
          }
        }
        break;
      default:
        break;
    }

  }

}
