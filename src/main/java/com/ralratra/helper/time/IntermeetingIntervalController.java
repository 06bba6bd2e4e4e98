package com.ralratra.helper.time;

import android.content.Context;

import com.ralratra.primaryObject.Meeting;
import com.ralratra.primaryObject.ParticipationIntent;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.ralratra.provider.meeting.meta.CancelledMeetingsIdsProvider;
import com.ralratra.provider.meeting.meta.participationIntent.ParticipationIntentsProvider;

import java.util.List;

/**
 * Controller for checking whether the interval between the meetings
 * of AuthorizedUser is kept.
 */
public class IntermeetingIntervalController {
	/**
	 * Four hours in seconds, 14400.
	 */
	private final int DEFAULT_INTERMEETING_INTERVAL = 4 * 3600;
	
	private Context context;
	
	/**
	 * Controller for checking whether the interval between the meetings
	 * of AuthorizedUser is kept.
	 * 
	 * @param context Context in which the controller is created in.
	 */
	public IntermeetingIntervalController(Context context) {
		this.context = context;
	}
	
	/**
	 * Checks whether the start time of a meeting to be participated is
	 * at least the interval away from the start time of every not cancelled
	 * meeting AuthorizedUser has a participation intent in.
	 *
	 * @param toBeParticipatedMeetingStartTime Starting time of the meeting 
	 * to be participated.
	 * @return True if the interval is kept, false otherwise.
	 */
	public boolean isIntervalKept(int toBeParticipatedMeetingStartTime) {
		// The result stays true when the user has no intents. It turns false at the first
		// non-cancelled meeting closer than the interval.
		boolean isKept = true;
		
		// The providers and user ID are fetched on each call, so the currently authorized user is
		// checked.
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
		int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
		
		MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(context);
		CancelledMeetingsIdsProvider cancelledMeetingsIdsProvider = CancelledMeetingsIdsProvider.getInstance(context);
		ParticipationIntentsProvider participationIntentsProvider = ParticipationIntentsProvider.getInstance(context);
		
		List<ParticipationIntent> allParticipationIntentsOfUser = participationIntentsProvider.getParticipationIntentsOf(authorizedUserId);
		for (ParticipationIntent participationIntent : allParticipationIntentsOfUser) {
			int meetingId = participationIntent.getMeetingId();
			if (cancelledMeetingsIdsProvider.contains(meetingId)) { continue; }
			
			Meeting meeting = meetingsProvider.get(meetingId);
			
			// The distance is absolute, so meetings both before and after count. For example,
			// 10:00 and 13:00 differ by 10800 s and break the interval, while exactly 4 hours
			// apart keeps it.
			int timeDifferenceBetweenMeetings = Math.abs(toBeParticipatedMeetingStartTime - meeting.getStartTime());
			if (timeDifferenceBetweenMeetings < DEFAULT_INTERMEETING_INTERVAL) {
				isKept = false;
				break;
			}
		}
		return isKept;
	}
}
