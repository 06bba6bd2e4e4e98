/*
 * Shows the application settings screen, stored in a shared preferences file whose name comes from
 * a template filled with the authorized user's id, so each user keeps separate settings. onCreate
 * picks that file and loads the preference XML. onActivityCreated wires the reminders checkbox to
 * this fragment and fills the "events alert about" entries. onPreferenceChange then rebuilds or
 * cancels reminders through ReminderHelper whenever the checkbox flips.
 */
package com.ralratra.preference.app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import com.ralratra.R;
import com.ralratra.helper.ReminderHelper;
import com.ralratra.provider.AuthorizationInformationProvider;

public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        int authorizedUserId = AuthorizationInformationProvider.getInstance(activity).getAuthorizedUserId();

        PreferenceManager preferenceManager = getPreferenceManager();
        // Must run before addPreferencesFromResource, since the preferences loaded there read and
        // write the file named here.
        preferenceManager.setSharedPreferencesName(String.format(getString(R.string.application_settings_name_template), authorizedUserId));
        addPreferencesFromResource(R.xml.application_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /* Sets listener for "Reminders" preference */

        CheckBoxPreference remindersPreference = (CheckBoxPreference) findPreference(getString(R.string.reminders_key));
        remindersPreference.setOnPreferenceChangeListener(this);

        /* Sets entries for "Events alert about" preference */

        CharSequence[] meetingEventsSummaries = activity.getResources().getStringArray(R.array.meeting_events_summaries);

        // The entries are the summaries minus the first one, so a five-item array gives four
        // entries at indexes 1 to 4.
        CharSequence[] eventsAlertAboutPreferenceEntries = new CharSequence[meetingEventsSummaries.length - 1];

        for (int i = 0; i < eventsAlertAboutPreferenceEntries.length; i++)
            eventsAlertAboutPreferenceEntries[i] = meetingEventsSummaries[i + 1];

        MultiSelectListPreference eventsAlertAboutPreference = (MultiSelectListPreference) findPreference(getString(R.string.events_alert_about_key));
        eventsAlertAboutPreference.setEntries(eventsAlertAboutPreferenceEntries);

        // Last: it restores the preferences' saved states, and a dialog open before a turn is
        // shown again with the entries set above.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String preferenceKey = preference.getKey();

        // Only the reminders key is acted on; changes to other preferences fall through and are
        // accepted unchanged.
        if (preferenceKey.equals(getString(R.string.reminders_key))) {
            Boolean remindersEnabled = (Boolean) newValue;

            ReminderHelper reminderHelper = ReminderHelper.getInstance(activity);

            // The checkbox delivers a Boolean, unboxed here: true rebuilds every reminder, false
            // cancels them.
            if (remindersEnabled)
                reminderHelper.remakeReminders();
            else
                reminderHelper.cancelReminders();
        }

        // Returning true lets the new value be saved even for keys not handled above.
        return true;
    }

}
