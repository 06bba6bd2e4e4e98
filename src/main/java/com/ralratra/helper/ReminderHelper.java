/*
 * Schedules wake-up alarms that open ReminderAboutMeetingDialog for meetings the authorized user
 * has an approved participation intent for. Each alarm uses a PendingIntent whose request code is
 * the meeting id, and the instance keeps them in a map so that cancelReminders can cancel all the
 * alarms it made. remakeReminders rebuilds them from the meeting and participation providers.
 * close cancels the alarms and drops the cached instance. Whether reminders are enabled is stored
 * per user in SharedPreferences.
 */
package com.ralratra.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralratra.R;
import com.ralratra.dialog.ReminderAboutMeetingDialog;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.time.SleepTimeDeterminer;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

import java.util.HashMap;
import java.util.Map;

public class ReminderHelper implements Closeable {
    private static ReminderHelper instance;

    private Context applicationContext;
    private AlarmManager alarmManager;
    private Intent alarmIntent;
    private Map<Integer, PendingIntent> meetingIdToPendingIntentMap;

    public static synchronized ReminderHelper getInstance(Context applicationContext) {
        if (instance == null)
            instance = new ReminderHelper(applicationContext);

        return instance;
    }

    /**
     * The preferences file name is a string resource filled with the user id, so each user has
     * their own setting; when the key is absent, the default comes from a boolean resource.
     */
    public boolean isRemindersEnabled() {
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                .getInstance(applicationContext);
        int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        String sharedPreferencesName = String.format(applicationContext.getString(R.string.upcomingMeetingReminderSettings),
                authorizedUserId);
        Resources resources = applicationContext.getResources();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        boolean remindersEnabled = sharedPreferences.getBoolean(
                applicationContext.getString(R.string.remindingEnabledSettingsElementName),
                resources.getBoolean(R.bool.initialRemindingEnabledSettingsElementValue));

        return remindersEnabled;
    }

    public void makeReminder(Meeting meeting) {
        int meetingId = meeting.getId();

        // Copies the base intent and adds the meeting id under "m_i" for the dialog.
        Intent meetingAlarmIntent = new Intent(alarmIntent).putExtra("m_i", meetingId);
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned; extras do not count in that match, so cancelReminder can rebuild it without
        // "m_i".
        PendingIntent alarmPendingIntent = PendingIntent.getActivity(applicationContext, meetingId, meetingAlarmIntent, 0);

        int reminderTime = getReminderTime(meeting.getCreationTime(), meeting.getStartTime());
        // Times are in seconds and are converted to milliseconds. AlarmManager.set replaces an
        // alarm already scheduled for the same PendingIntent, so remaking reminders does not
        // duplicate them.
        alarmManager.set(AlarmManager.RTC_WAKEUP, (long) reminderTime * 1000, alarmPendingIntent);

        meetingIdToPendingIntentMap.put(meetingId, alarmPendingIntent);
    }

    /**
     * Covers only alarms recorded in this instance's map; cancelReminder reaches others by meeting
     * id.
     */
    public void cancelReminders() {
        for (PendingIntent pendingIntent : meetingIdToPendingIntentMap.values())
            alarmManager.cancel(pendingIntent);
        meetingIdToPendingIntentMap.clear();
    }

    /**
     * The PendingIntent is built again from the meeting id, so this also reaches a reminder made
     * before the process restarted.
     */
    public void cancelReminder(int meetingId) {
        meetingIdToPendingIntentMap.remove(meetingId);

        alarmManager.cancel(PendingIntent.getActivity(applicationContext, meetingId, alarmIntent, 0));
    }

    public void remakeReminders() {
        CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(applicationContext);
        ParticipationIntentsProvider participationIntentsProvider = ParticipationIntentsProvider.getInstance(applicationContext);
        ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider = ApprovedParticipationIntentsIdsProvider
                .getInstance(applicationContext);
        MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(applicationContext);
        AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                .getInstance(applicationContext);
        int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        // Only approved intents count, and meetings that are missing, expired or cancelled are
        // skipped.
        for (ParticipationIntent participationIntent : participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                int meetingId = participationIntent.getMeetingId();
                Meeting meeting = meetingsProvider.get(meetingId);

                if (meeting != null && !meeting.isExpired() && !cancelledMeetingsIdsProvider.contains(meetingId))
                    makeReminder(meeting);
            }
        }
    }

    @Override
    public void close() {
        cancelReminders();

        instance = null;
    }

    private ReminderHelper(Context applicationContext) {
        // Only the application context is kept, and it is also the context for the AlarmManager
        // and the dialog intent.
        this.applicationContext = applicationContext.getApplicationContext();
        alarmManager = (AlarmManager) this.applicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(this.applicationContext, ReminderAboutMeetingDialog.class);
        meetingIdToPendingIntentMap = new HashMap<Integer, PendingIntent>();

        // Registering with CloseManager lets a session end cancel every recorded alarm and drop
        // this instance.
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }

    private int getReminderTime(int meetingCreationTime, int meetingStartTime) {
        // Places the reminder 60% of the way from creation to start, e.g. created at 1000 and
        // starting at 2000 gives 1600; the double product is truncated by the int cast.
        int reminderTime = (int) (meetingCreationTime + (meetingStartTime - meetingCreationTime) * 0.6);
        SleepTimeDeterminer sleepTimeDeterminer = new SleepTimeDeterminer();

        // When the meeting itself starts during sleep time, the 60% point is kept even if it also
        // falls in sleep time; otherwise the reminder moves forward one minute at a time until it
        // is outside sleep time.
        if (sleepTimeDeterminer.isSleepTime(meetingStartTime)) {
            // A meeting starts on sleep time.
        } else
            while (sleepTimeDeterminer.isSleepTime(reminderTime))
                reminderTime += 60;

        return reminderTime;
    }
}
