/*
 * Shows a 24-hour time picker dialog preset from the "h" and "min" values, and reports the picked
 * time and the dismissal to the target fragment. The target is captured in onCreate, and then
 * onCreateDialog builds the dialog and restyles its inner picker.
 */
package com.ralratra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.TimePicker;

import com.ralratra.view.style.TimePickerStylist;

import java.lang.reflect.Field;

public class TimePickerFragmentDialog extends AppCompatDialogFragment {
    /**
     * Captured in onCreate, before onCreateDialog runs. onCreateDialog casts it to the time
     * listener and onDismiss casts it to the dismiss listener.
     */
    private Fragment targetFragment;
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        targetFragment = getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because styleTimePickerDialog passes it to the stylist.
        activity = getActivity();

        // A recreated dialog reads "h" and "min" from the saved state bundle, while a new one
        // reads them from its arguments. A missing key yields 0.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        int h = args.getInt("h");
        int min = args.getInt("min");

        // The target fragment must implement OnTimeSetListener, otherwise this cast throws
        // ClassCastException.
        TimePickerDialog.OnTimeSetListener timePickerListener = (TimePickerDialog.OnTimeSetListener) targetFragment;
        // The final true selects 24-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timePickerListener, h, min, true);
        styleTimePickerDialog(timePickerDialog);

        return timePickerDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A target that is not a dismiss listener is tolerated: the cast failure is logged and
        // nothing is notified.
        if (targetFragment != null)
            try {
                DialogInterface.OnDismissListener dismissListener = (DialogInterface.OnDismissListener) targetFragment;
                dismissListener.onDismiss(dialog);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
    }

    private void styleTimePickerDialog(TimePickerDialog timePickerDialog) {
        try {
            // The dialog does not expose its TimePicker, so it is read via reflection
            Field timePickerField = TimePickerDialog.class.getDeclaredField("mTimePicker");
            timePickerField.setAccessible(true);
            TimePicker timePicker = (TimePicker) timePickerField.get(timePickerDialog);
            TimePickerStylist timePickerStylist = new TimePickerStylist(activity, timePicker);
            timePickerStylist.style();

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
