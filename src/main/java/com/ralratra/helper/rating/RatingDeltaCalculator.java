/*
 * Computes how the authorized user's rating should change for three events: whether a
 * participation intent was realized, cancelling a meeting, and sending "Unknown Location" during a
 * meeting. Each method reads meetings and participation intents from the provider singletons
 * fetched in the constructor. It picks a float delta from fixed amounts and wraps it in a
 * RatingDelta with a participation intent id and the user's id, ready for
 * RatingDeltaAddHelper.add. A meeting's companions are counted as its participation intents minus
 * one.
 */
package com.ralratra.helper.rating;

import android.content.Context;

import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ApprovedParticipationIntentsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;
import com.ralratra.util.TimeUtils;

import java.util.List;

public class RatingDeltaCalculator {
	private int authorizedUserId;
	
	private MeetingsProvider meetingsProvider;
	private ParticipationIntentsProvider participationIntentsProvider;
	
	private ApprovedParticipationIntentsIdsProvider approvedParticipationIntentsIdsProvider;

	public RatingDeltaCalculator(Context context) {
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
		authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
		
		meetingsProvider = MeetingsProvider.getInstance(context);
		participationIntentsProvider = ParticipationIntentsProvider.getInstance(context);
		approvedParticipationIntentsIdsProvider = ApprovedParticipationIntentsIdsProvider.getInstance(context);
	}

	/**
	 * For the meeting's submitter, a realized intent gives +1.5 (1 + 0.5). An unrealized one gives
	 * -1.5 only when companions reach the needed count, otherwise 0. For anyone else, a realized
	 * intent gives +0.5, and an unrealized one gives -0.5 only if the intent is in the approved
	 * set. Example: a meeting needs 2 companions and has 3 intents, so it has 2 companions, and a
	 * submitter's unrealized intent yields -1.5.
	 */
	public RatingDelta calculateDeltaForParticipationIntentRealization(int participationIntentId, 
			boolean userRealizedParticipationIntent) 
	{
		ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(participationIntentId);
		int meetingId = participationIntent.getMeetingId();
		
		float deltaValue = 0.0F, deltaForMeetingCreation = 1, deltaForParticipationIntentRealization = 0.5F;
		
		Meeting meeting = meetingsProvider.get(meetingId);
		// A meeting missing from the provider (null) is handled by the non-submitter branch.
		if (meeting != null && meeting.getSubmitterId() == authorizedUserId) { 
			if (userRealizedParticipationIntent) {
				deltaValue += deltaForMeetingCreation + deltaForParticipationIntentRealization;
			} else {
				int actualCompanions = participationIntentsProvider.getParticipationIntentsIn(meetingId).size() - 1;
				if (meeting.getNeededCompanionsCount() <= actualCompanions) {
					deltaValue -= deltaForMeetingCreation + deltaForParticipationIntentRealization;
				}
			}
		} else {
			if (userRealizedParticipationIntent) {
				deltaValue += deltaForParticipationIntentRealization;
			} else {
				if (approvedParticipationIntentsIdsProvider.contains(participationIntent.getId())) { 
					deltaValue -= deltaForParticipationIntentRealization;
				}
			}
		}
		return new RatingDelta(deltaValue, participationIntentId, authorizedUserId);
	}

	/**
	 * Calculates the change in the rating for Meeting cancellation.
	 * 
	 * @param meetingToBeCancelledId ID of the Meeting to be cancelled.
	 * @return Change in the rating.
	 */
	public RatingDelta calculateDeltaForMeetingCancellation(int meetingToBeCancelledId) {
		// The -0.5 penalty stands unless an exemption below sets it to zero.
		float deltaValue = -0.5F;
		
		List<ParticipationIntent> participationIntents = participationIntentsProvider.getParticipationIntentsIn(meetingToBeCancelledId);
		
		// A meeting whose only intent is the canceller's costs nothing to cancel.
		if (participationIntents.size() == 1) { 
			deltaValue = 0.0F;
		} else {
			Meeting meetingToBeCancelled = meetingsProvider.get(meetingToBeCancelledId);
			int currentTime = TimeUtils.currentSecondsUTC();
		
			// The start is within 40 minutes (2400 s), which includes starts already past since
			// the difference can be negative, and companions are short. Example: start in 30
			// minutes, 2 intents, 3 needed, so 1 < 3 and the delta is 0.
			if (	meetingToBeCancelled.getStartTime() - currentTime <= 40 * 60 && 
					participationIntents.size() - 1 < meetingToBeCancelled.getNeededCompanionsCount()) 
			{
				deltaValue = 0.0F;
			}
		}
		
		// The delta is tied to the user's own intent in this meeting, looked up by meeting id and
		// user id.
		ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meetingToBeCancelledId, authorizedUserId);
		return new RatingDelta(deltaValue, participationIntent.getId(), authorizedUserId);
	}

	/**
	 * Calculates the change in the rating for sending "Unknown Location" to 
	 * Meeting's participants by the Meeting submitter during the Meeting.
	 * 
	 * @param meetingId ID of the Meeting to calculate the change in rating for.
	 * @return Change in the rating for the Meeting's submitter.
	 */
	public RatingDelta calculateDeltaForUnknownLocationDuringMeeting(int meetingId) {
		float deltaValue = 0.0F;
		
		Meeting meeting = meetingsProvider.get(meetingId);
		List<ParticipationIntent> participationIntents = participationIntentsProvider.getParticipationIntentsIn(meetingId);
		
		// Example: 4 intents and 3 needed gives 3 >= 3, so the delta is -0.25. With fewer
		// companions it stays 0.
		if (participationIntents.size() - 1 >= meeting.getNeededCompanionsCount()) {
			deltaValue -= 0.25F;			
		}
		
		ParticipationIntent participationIntent = participationIntentsProvider.getParticipationIntent(meetingId, authorizedUserId);
		return new RatingDelta(deltaValue, participationIntent.getId(), authorizedUserId);
	}
}
