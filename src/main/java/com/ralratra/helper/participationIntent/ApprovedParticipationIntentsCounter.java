/*
 * Counts how many participation intents of a meeting are approved. It walks the meeting's intents
 * from ParticipationIntentsProvider and checks each intent's id against
 * ApprovedParticipationIntentsIdsProvider.
 */
package com.ralratra.helper.participationIntent;

import android.content.Context;

import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

public class ApprovedParticipationIntentsCounter {
    private ParticipationIntentsProvider participationIntentsProvider;
    private ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider;

    public ApprovedParticipationIntentsCounter(Context context) {
        participationIntentsProvider = ParticipationIntentsProvider.getInstance(context);
        approvedParticipationIntentsIdsProvider =
                ApprovedParticipationIntentsIdsProvider.getInstance(context);
    }

    public int count(int meetingId) {
        int approvedParticipationIntentsCount = 0;

        // The count is 0 when the meeting has no intents. Each returned intent adds at most one,
        // so the result never exceeds the number of intents returned.
        for (ParticipationIntent participationIntent : participationIntentsProvider.getParticipationIntentsIn(meetingId)) {
            if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) {
                approvedParticipationIntentsCount++;
            }
        }

        return approvedParticipationIntentsCount;
    }
}
