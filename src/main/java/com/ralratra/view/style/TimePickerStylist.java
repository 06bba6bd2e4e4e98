package com.ralratra.view.style;

import android.content.Context;
import android.widget.TimePicker;

/**
 * Gives the NumberPickers of a TimePicker in spinner mode the app's look. The clock mode holds
 * none and stays as it is.
 */
public class TimePickerStylist {

    private final Context context;

    private final TimePicker timePicker;

    public TimePickerStylist(Context context, TimePicker timePicker) {
        this.context = context;
        this.timePicker = timePicker;
    }

    public void style() {
        NumberPickerStylist.styleNumberPickers(context, timePicker);
    }
}
