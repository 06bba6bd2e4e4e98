/*
 * A checkbox preference whose summary is set once, when it is built, from a string template filled
 * with two fixed numbers. Both constructors route through the same private helper, so the summary
 * is identical however the preference is inflated.
 */
package com.ralratra.preference.app;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.ralratra.R;

public class LocationSharingPreference extends CheckBoxPreference {

    public LocationSharingPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setSummary(context);
    }

    public LocationSharingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSummary(context);
    }

    private void setSummary(Context context) {
        String locationSharingPreferenceSummaryTemplate = context.getString(R.string.location_sharing_prerefence_summary_template);
        // The template is expected to take two format arguments, filled here with fixed values
        // rather than anything read from settings.
        setSummary(String.format(locationSharingPreferenceSummaryTemplate, 40, 20));
    }

}
