/*
 * Limits a birth date picker to dates that give the user an age between the configured minimum and
 * maximum, counted back from the current moment.
 */
package com.ralratra.dialog.date;

import android.content.res.Resources;
import android.widget.DatePicker;

import com.ralratra.R;

import java.util.Calendar;

public class BirthDatePickerFragmentDialog extends DatePickerFragmentDialog {
    @Override
    protected void setDateLimits(DatePicker datePicker) {
        Resources resources = getResources();
        int minAge = resources.getInteger(R.integer.user_min_age);
        int maxAge = resources.getInteger(R.integer.user_max_age);

        Calendar userMinAgeCalendar = Calendar.getInstance();
        userMinAgeCalendar.add(Calendar.YEAR, -minAge);

        Calendar userMaxAgeCalendar = Calendar.getInstance();
        userMaxAgeCalendar.add(Calendar.YEAR, -maxAge);

        // The maximum age sets the earliest date. For example, with a maximum age of 100, nothing
        // earlier than this moment 100 years ago can be picked.
        datePicker.setMinDate(userMaxAgeCalendar.getTimeInMillis());
        datePicker.setMaxDate(userMinAgeCalendar.getTimeInMillis());
    }
}
