package com.ralratra.view.style;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.ralratra.R;

/**
 * Gives a NumberPicker the app's text colour. Before Android 10 a picker has no public setter for
 * it, so it stays unstyled there.
 */
public class NumberPickerStylist {

    private final Context context;

    private final NumberPicker numberPicker;

    public NumberPickerStylist(Context context, NumberPicker numberPicker) {
        this.context = context;
        this.numberPicker = numberPicker;
    }

    public void style() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(context.getResources().getColor(R.color.aeroBlue));
        }
    }

    /**
     * Styles every NumberPicker inside the given view group, as date and time pickers in spinner
     * mode hold them.
     */
    static void styleNumberPickers(Context context, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof NumberPicker) {
                new NumberPickerStylist(context, (NumberPicker) child).style();
            } else if (child instanceof ViewGroup) {
                styleNumberPickers(context, (ViewGroup) child);
            }
        }
    }
}
