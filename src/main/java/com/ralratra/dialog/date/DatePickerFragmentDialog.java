package com.ralratra.dialog.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.DatePicker;

import com.ralratra.view.style.DatePickerStylist;

/**
 * Base for date dialogs. Subclasses only supply the selectable range. The target fragment receives
 * both date-set and dismiss callbacks.
 */
public abstract class DatePickerFragmentDialog extends AppCompatDialogFragment {
    private Fragment targetFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once here and used by both the dialog listener and onDismiss.
        targetFragment = getTargetFragment();
    }

    /**
     * Creates a new DatePickerDialog limited by the subclass date limits.
     *
     * @param savedInstanceState unused; the date (y - year, m - month, d - day in month) comes from
     *                           the arguments, and a recreated dialog restores its picked date itself
     * @return DatePickerDialog object for picking a date
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        Bundle args = getArguments();

        int d = args.getInt("d");
        // Passed unchanged to DatePickerDialog, which expects 0-based months (0 = January).
        int m = args.getInt("m");
        int y = args.getInt("y");

        DatePickerDialog.OnDateSetListener dateSetListener = (DatePickerDialog.OnDateSetListener) targetFragment;

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateSetListener, y, m, d);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // Limits are applied to the picker instance the dialog actually shows, before styling.
        setDateLimits(datePicker);

        DatePickerStylist datePickerStylist = new DatePickerStylist(activity, datePicker);
        datePickerStylist.style();

        return datePickerDialog;
    }

    /**
     * Notifies a registered (via target fragment) OnDismissListener about dismiss.
     *
     * @param dialog the dialog that was dismissed will be passed into the method
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The target fragment must implement OnDismissListener; there is no fallback around this
        // cast.
        DialogInterface.OnDismissListener dismissListener = (DialogInterface.OnDismissListener) targetFragment;
        dismissListener.onDismiss(dialog);
    }

    /**
     * Called on every dialog creation. Implementations set min and max dates in milliseconds.
     */
    protected abstract void setDateLimits(DatePicker datePicker);
}
