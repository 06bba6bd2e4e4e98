/*
 * Finds, for the current user, the upcoming or recently started meeting with the earliest start
 * time. It walks the user's participation intents and skips unapproved ones, cancelled meetings,
 * missing meetings and meetings started more than an hour ago. From what remains it keeps the
 * lowest start time seen, so the result depends only on provider state at call time.
 */
package com.ralratra.helper.meeting;

import android.content.Context;

import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.util.TimeUtils;

public class NearestMeetingDeterminer {
    private Context context;

    public NearestMeetingDeterminer(Context context) {
        this.context = context;
    }

    /**
     * Returns the user's approved, non-cancelled meeting with the earliest start time among those
     * not started more than an hour ago (callers look up to an hour past the start).
     * Returns null when none qualifies.
     */
    public Meeting determine() {
        Meeting nearestMeeting = null;

        // Starts at Integer.MAX_VALUE so the first qualifying meeting replaces it; if none
        // qualifies, null is returned.
        int nearestMeetingStartTime = Integer.MAX_VALUE;

        MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(context);
        ParticipationIntentsProvider participationIntentsProvider =
                ParticipationIntentsProvider.getInstance(context);
        ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider =
                ApprovedParticipationIntentsIdsProvider.getInstance(context);
        CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider =
                CancelledMeetingsIdsProvider.getInstance(context);
        int authorizedUserId =
                AuthorizationInformationProvider.getInstance(context).getAuthorizedUserId();

        for (ParticipationIntent participationIntent :
                participationIntentsProvider.getParticipationIntentsOf(authorizedUserId)) {
            if (!approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                continue;
            }

            int meetingId = participationIntent.getMeetingId();

            // Checked before the lookup, so cancelled meetings are never fetched.
            if (cancelledMeetingsIdsProvider.contains(meetingId)) {
                continue;
            }

            Meeting meeting = meetingsProvider.get(meetingId);

            // Start times are compared in UTC seconds. With a start of 1000, now at 4600 keeps the
            // meeting because 4600 is not below 4600, while now at 4601 skips it.
            if (meeting == null || meeting.getStartTime() + 3600 < TimeUtils.currentSecondsUTC()) {
                continue;
            }

            int meetingStartTime = meeting.getStartTime();

            // The strict comparison keeps the meeting iterated first when two share a start time.
            if (meetingStartTime < nearestMeetingStartTime) {
                nearestMeetingStartTime = meetingStartTime;
                nearestMeeting = meeting;
            }
        }

        return nearestMeeting;
    }
}
