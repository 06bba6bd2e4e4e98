/*
 * Restricts a meeting date picker to the range from one second before now to seven days ahead.
 */
package com.ralratra.dialog.date;

import android.widget.DatePicker;

import java.util.Calendar;

public class MeetingDatePickerFragmentDialog extends DatePickerFragmentDialog {

    @Override
    protected void setDateLimits(DatePicker datePicker) {
        Calendar nowCalendar = Calendar.getInstance();

        datePicker.setMinDate(nowCalendar.getTimeInMillis() - 1000);

        // The same calendar is moved forward only after the minimum has been read from it.
        nowCalendar.add(Calendar.DATE, 7);
        datePicker.setMaxDate(nowCalendar.getTimeInMillis());
    }

}
