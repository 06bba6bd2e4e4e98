package com.ralratra.helper.location;

import android.content.Context;

import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

import java.util.HashSet;
import java.util.Set;

public class LocationRecordRequestsDeterminer {
    private Context context;

    public LocationRecordRequestsDeterminer(Context context) {
        this.context = context;
    }

    /**
     * Collects start times of the user's meetings that have an approved intent, still exist and
     * are not cancelled; the caller picks the one whose recording window holds the current time.
     * Being a set, meetings sharing a start time yield one request. With no qualifying meeting the
     * set is empty.
     */
    public Set<Integer> determine() {
        Set<Integer> recordRequests = new HashSet<>();

        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(context);
        CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider =
                CancelledMeetingsIdsProvider.getInstance(context);
        ParticipationIntentsProvider participationIntentsProvider =
                ParticipationIntentsProvider.getInstance(context);
        ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider =
                ApprovedParticipationIntentsIdsProvider.getInstance(context);
        MeetingsProvider meetingsProvider =
                MeetingsProvider.getInstance(context);

        for (ParticipationIntent participationIntent : participationIntentsProvider
                .getParticipationIntentsOf(authorizationInformationProvider.getAuthorizedUserId())) {
            if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                int meetingId = participationIntent.getMeetingId();
                Meeting meeting = meetingsProvider.get(meetingId);

                if (meeting == null || cancelledMeetingsIdsProvider.contains(meetingId)) {
                    continue;
                }

                recordRequests.add(meeting.getStartTime());
            }
        }

        return recordRequests;
    }
}
