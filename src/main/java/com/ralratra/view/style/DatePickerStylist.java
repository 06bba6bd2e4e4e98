package com.ralratra.view.style;

import android.content.Context;
import android.widget.DatePicker;

/**
 * Gives the NumberPickers of a DatePicker in spinner mode the app's look. The calendar mode holds
 * none and stays as it is.
 */
public class DatePickerStylist {

    private final Context context;

    private final DatePicker datePicker;

    public DatePickerStylist(Context context, DatePicker datePicker) {
        this.context = context;
        this.datePicker = datePicker;
    }

    public void style() {
        NumberPickerStylist.styleNumberPickers(context, datePicker);
    }
}
