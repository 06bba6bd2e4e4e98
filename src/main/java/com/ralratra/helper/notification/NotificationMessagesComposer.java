/*
 * Builds notification sentences from string resource templates. A gender code chooses the template
 * variant, and the result is filled with the user's name and, for three of the four messages, a
 * phrase from the meeting activity found by its id. A gender of 0 selects the male template, and
 * any other value selects the female one.
 */
package com.ralratra.helper.notification;

import android.content.Context;

import com.ralratra.R;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;

public class NotificationMessagesComposer {
    private Context context;
    private MeetingActivitiesProvider meetingActivitiesProvider;

    /**
     * The activities provider is fetched once, so a single composer can serve several messages.
     */
    public NotificationMessagesComposer(Context context) {
        this.context = context;
        meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(context);
    }

    public String getNewMeetingMessage(String userName, int userGender, int meetingActivityId) {
        String messageTemplate;
        if (userGender == 0) {
            messageTemplate = context.getString(R.string.male_new_meeting_message_template);
        } else {
            messageTemplate = context.getString(R.string.female_new_meeting_message_template);
        }

        // The activity's description fills the second placeholder. The provider must know this id,
        // because the result is dereferenced directly.
        MeetingActivity meetingActivity = meetingActivitiesProvider.get(meetingActivityId);

        return String.format(messageTemplate, userName, meetingActivity.getDescription());
    }

    public String getMeetingAcceptanceMessage(String userName, int userGender, int meetingActivityId) {
        String messageTemplate;
        if (userGender == 0) {
            messageTemplate = context.getString(R.string.male_meeting_acceptance_message_template);
        } else {
            messageTemplate = context.getString(R.string.female_meeting_acceptance_message_template);
        }

        MeetingActivity meetingActivity = meetingActivitiesProvider.get(meetingActivityId);

        return String.format(messageTemplate, userName, meetingActivity.getDescription());
    }

    public String getParticipationApprovalMessage(String userName, int userGender, int meetingActivityId) {
        String messageTemplate;
        if (userGender == 0) {
            messageTemplate = context.getString(R.string.male_participation_approval_message_template);
        } else {
            messageTemplate = context.getString(R.string.female_participation_approval_message_template);
        }

        MeetingActivity meetingActivity = meetingActivitiesProvider.get(meetingActivityId);

        // Unlike the other messages, the approval message uses the activity's keyword, lowercased
        // with the default locale, so it reads naturally inside the sentence.
        return String.format(messageTemplate, userName, meetingActivity.getKeyword().toLowerCase());
    }

    public String getMeetingCancellationMessage(String userName, int userGender) {
        String messageTemplate;
        if (userGender == 0) {
            messageTemplate = context.getString(R.string.male_meeting_cancellation_message_template);
        } else {
            messageTemplate = context.getString(R.string.female_meeting_cancellation_message_template);
        }

        // Only the name is substituted, because the cancellation templates take no activity.
        return String.format(messageTemplate, userName);
    }
}
