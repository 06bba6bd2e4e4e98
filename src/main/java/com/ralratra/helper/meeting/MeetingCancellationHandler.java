/*
 * Undoes the current user's stake in a cancelled meeting. handle looks up the user's own
 * participation intent and acts only when it is approved. It cancels the meeting's reminder,
 * builds a rating delta and hands it to RatingDeltaApplyingRunnable. The runnable stores the delta
 * through RatingDeltaAddHelper and, on success, in RatingDeltasProvider. It runs on a new thread
 * when called from the main thread and inline otherwise.
 */
package com.ralratra.helper.meeting;

import android.content.Context;
import android.os.Looper;

import com.ralratra.helper.ReminderHelper;
import com.ralratra.helper.rating.RatingDeltaAddHelper;
import com.ralratra.helper.rating.RatingDeltaCalculator;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.provider.rating.RatingDeltasProvider;

public class MeetingCancellationHandler {
    private Context context;

    public MeetingCancellationHandler(Context context) {
        this.context = context;
    }

    public void handle(Meeting meeting) {
        ParticipationIntentsProvider participationIntentsProvider =
                ParticipationIntentsProvider.getInstance(context);
        ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider =
                ApprovedParticipationIntentsIdsProvider.getInstance(context);
        int authorizedUserId = AuthorizationInformationProvider.getInstance(context).getAuthorizedUserId();
        int meetingId = meeting.getId();

        // Get self participation intent
        ParticipationIntent participationIntent =
                participationIntentsProvider.getParticipationIntent(meetingId, authorizedUserId);
        // The intent is used without a null check, so the user must have one for this meeting.
        int participationIntentId = participationIntent.getId();

        // For an unapproved intent nothing happens: no reminder is cancelled and no delta is
        // recorded.
        if (approvedParticipationIntentsIdsProvider.contains(participationIntentId)) {
            ReminderHelper reminderHelper = ReminderHelper.getInstance(context);
            reminderHelper.cancelReminder(meetingId);

            RatingDelta ratingDelta;

            // Only the submitter gets a computed cancellation delta; any other approved
            // participant gets a zero delta tied to their intent id and user id.
            if (meeting.getSubmitterId() == authorizedUserId) {
                RatingDeltaCalculator ratingDeltaCalculator = new RatingDeltaCalculator(context);
                ratingDelta = ratingDeltaCalculator.calculateDeltaForMeetingCancellation(meetingId);
            } else {
                ratingDelta = new RatingDelta(0.0F, participationIntentId, authorizedUserId);
            }

            Runnable runnable = new RatingDeltaApplyingRunnable(ratingDelta);

            // Applying the delta is a long task, so the main thread is not blocked
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // The thread is neither kept nor joined, so handle returns before the delta is
                // stored.
                Thread thread = new Thread(runnable);
                thread.start();
            } else {
                // Off the main thread the work runs synchronously, so the delta is already stored
                // when handle returns.
                runnable.run();
            }
        }
    }

    /**
     * This is a convenience class for the methods that require adding given rating delta to the
     * table of rating deltas and therefore should not be called on main UI thread.
     */
    private class RatingDeltaApplyingRunnable implements Runnable {
        private RatingDelta ratingDelta;

        public RatingDeltaApplyingRunnable(RatingDelta ratingDelta) {
            this.ratingDelta = ratingDelta;
        }

        @Override
        public void run() {
            RatingDeltaAddHelper ratingDeltaAddHelper = new RatingDeltaAddHelper(context);

            // The delta reaches the provider only when the add helper returns true; on false it is
            // dropped here.
            if (ratingDeltaAddHelper.add(ratingDelta)) {
                RatingDeltasProvider ratingDeltasProvider = RatingDeltasProvider.getInstance(context);
                ratingDeltasProvider.add(ratingDelta);
            }
        }
    }
}
