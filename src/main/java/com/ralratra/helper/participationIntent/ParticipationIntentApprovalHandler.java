/*
 * For a given participation intent, resolves its meeting through MeetingsProvider. It then asks
 * ReminderHelper to make a reminder for that meeting, but only when ReminderHelper reports that
 * reminders are enabled. The meeting lookup runs even when reminders are off.
 */
package com.ralratra.helper.participationIntent;

import android.content.Context;

import com.ralratra.helper.ReminderHelper;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.meeting.MeetingsProvider;

public class ParticipationIntentApprovalHandler {
    private Context context;

    public ParticipationIntentApprovalHandler(Context context) {
        this.context = context;
    }

    public void handle(ParticipationIntent participationIntent) {
        MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(context);
        Meeting meeting = meetingsProvider.get(participationIntent.getMeetingId());

        ReminderHelper reminderHelper = ReminderHelper.getInstance(context);

        if (reminderHelper.isRemindersEnabled()) {
            reminderHelper.makeReminder(meeting);
        }
    }
}
