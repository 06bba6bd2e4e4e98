/*
 * A dialog preference that edits a meeting range radius and its distance unit, stored by hand
 * under the keys "r_r" and "d_u", where unit 0 means kilometers and 1 means miles.
 * onBindDialogView loads both values into a label, a radio group and a seek bar. Moving the seek
 * bar updates the label, and switching units converts the current radius and the bar's maximum
 * through DistanceUtils. onDialogClosed writes both values only when the dialog is confirmed.
 */
package com.ralratra.preference.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.util.DistanceUtils;

public class MeetingRangePreference extends DialogPreference implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private TextView currentRangeLabel, distanceUnitLabel;
    private RadioGroup distanceUnitChooser;
    private SeekBar rangeEditor;

    public MeetingRangePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public MeetingRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Resources resources = getContext().getResources();

        SharedPreferences sharedPreferences = getSharedPreferences();

        /* Sets current range radius */

        int rangeRadius = sharedPreferences.getInt("r_r", resources.getInteger(R.integer.meeting_range_initial_radius));

        currentRangeLabel = (TextView) view.findViewById(R.id.current_range);
        currentRangeLabel.setText("" + rangeRadius);

        /* Checks current distance unit */

        int distanceUnit = sharedPreferences.getInt("d_u",
                resources.getInteger(R.integer.meeting_range_initial_distance_unit));

        distanceUnitChooser = (RadioGroup) view.findViewById(R.id.distance_unit_chooser);
        // Any stored unit other than 0 is shown as miles.
        distanceUnitChooser.check((distanceUnit == 0) ? R.id.kilometers : R.id.miles);
        distanceUnitChooser.setOnCheckedChangeListener(this);

        /* Sets seek bar progress and max */

        rangeEditor = (SeekBar) view.findViewById(R.id.range_editor);
        rangeEditor.setProgress(rangeRadius);
        rangeEditor.setOnSeekBarChangeListener(this);

        int meetingRangeMax;

        // The maximum is stored in kilometers, so in miles it is converted and truncated; if
        // toMiles returned 62.1, the bar's max would be 62.
        if (distanceUnit == 0)
            meetingRangeMax = resources.getInteger(R.integer.meeting_range_max);
        else
            meetingRangeMax = (int) DistanceUtils.toMiles(resources.getInteger(R.integer.meeting_range_max));

        rangeEditor.setMax(meetingRangeMax);

        /* Sets current distance unit label text */

        distanceUnitLabel = (TextView) view.findViewById(R.id.distance_unit);
        distanceUnitLabel.setText((distanceUnit == 0) ? R.string.kilometers_short_form : R.string.miles_short_form);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int rangeRadius = rangeEditor.getProgress();
            // Any checked id other than kilometers is saved as 1, matching the "any non-zero is
            // miles" reading in onBindDialogView.
            int distanceUnit = (distanceUnitChooser.getCheckedRadioButtonId() == R.id.kilometers) ? 0 : 1;

            SharedPreferences.Editor sharedPreferencesEditor = getEditor();

            sharedPreferencesEditor.putInt("r_r", rangeRadius);
            sharedPreferencesEditor.putInt("d_u", distanceUnit);

            // Both keys are written in one commit, so a later read never sees a new radius paired
            // with the old unit.
            sharedPreferencesEditor.commit();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for the programmatic setProgress in onCheckedChanged, so the label follows
        // unit switches too.
        currentRangeLabel.setText("" + progress);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The current progress is converted into the newly chosen unit.
        double rangeRadius = rangeEditor.getProgress();

        Resources resources = getContext().getResources();

        int meetingRangeMax;

        if (checkedId == R.id.kilometers) {
            distanceUnitLabel.setText(R.string.kilometers_short_form);

            // The progress was in miles until this switch, so it is converted back to kilometers.
            rangeRadius = DistanceUtils.toKilometers(rangeRadius);
            meetingRangeMax = resources.getInteger(R.integer.meeting_range_max);
        }
        else {
            distanceUnitLabel.setText(R.string.miles_short_form);

            rangeRadius = DistanceUtils.toMiles(rangeRadius);
            meetingRangeMax = (int) DistanceUtils.toMiles(resources.getInteger(R.integer.meeting_range_max));
        }

        // The fraction is dropped, so repeated unit switches can shrink the radius by a unit each
        // time.
        currentRangeLabel.setText("" + (int) rangeRadius);

        // The max is set before the progress so the converted value is not clamped to the old max;
        // going from miles to kilometers, a progress near the miles max would otherwise be capped
        // there.
        rangeEditor.setMax(meetingRangeMax);
        rangeEditor.setProgress((int) rangeRadius);
    }

    private void init() {
        // The base class never persists a value of its own; both keys are written only by
        // onDialogClosed.
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_dialog_meeting_range);
    }

}
