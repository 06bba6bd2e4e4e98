/*
 * A meeting record: submitter, place coordinates, activity, number of companions needed, free-text
 * details, and start and creation times. It can be built empty, from explicit values, from a JSON
 * object with short keys or from a Parcel, and it is also Serializable. isExpired compares the
 * start time with TimeUtils.currentSecondsUTC().
 */
package com.ralratra.primaryObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralratra.util.TimeUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Meeting implements Parcelable, Serializable
{
	private int id;
	private int submitterId;	
	private double placeLatitude;
	private double placeLongitude;
	private int neededCompanionsCount;
	private String details;
	private int activityId;
	private int startTime;
	private int creationTime;

	/**
	 * Unset coordinates are NaN rather than 0.0, so they cannot be taken for a real point at 0,0;
	 * the activity starts as the unknown id and one companion is needed.
	 */
	public Meeting()
	{
		id = 0;
		submitterId = 0;
		details = null;
		activityId = MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID;
		placeLatitude = Double.NaN;
		placeLongitude = Double.NaN;
		neededCompanionsCount = 1;
		creationTime = 0;
		startTime = 0;
	}

	/**
	 * Argument order differs from the Parcel order (details is third here, sixth in the Parcel),
	 * so callers must follow this signature.
	 */
	public Meeting(int id, int submitterId, String details, int activityId, double placeLatitude, double placeLongitude, int neededCompanionsCount, int creationTime,
			int startTime)
	{
		this.id = id;
		this.submitterId = submitterId;
		this.details = details;
		this.activityId = activityId;
		this.placeLatitude = placeLatitude;
		this.placeLongitude = placeLongitude;
		this.neededCompanionsCount = neededCompanionsCount;
		this.creationTime = creationTime;
		this.startTime = startTime;
	}

	public Meeting(JSONObject meetingInJSON)
	{
		// If a key is missing or mistyped, the catch leaves that field and all later ones at Java
		// defaults (0, null, 0.0), not at the no-argument constructor's NaN coordinates and
		// unknown activity.
		try
		{
			this.id = meetingInJSON.getInt("m_i");
			this.submitterId = meetingInJSON.getInt("u_i");
			this.details = meetingInJSON.getString("m_d");
			this.activityId = meetingInJSON.getInt("m_a_i");
			this.placeLatitude = meetingInJSON.getDouble("m_p_lat");
			this.placeLongitude = meetingInJSON.getDouble("m_p_long");
			this.neededCompanionsCount = meetingInJSON.getInt("m_n_c_c");
			this.startTime = meetingInJSON.getInt("m_s_t");
			this.creationTime = meetingInJSON.getInt("c_t");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setSubmitterId(int submitterId)
	{
		this.submitterId = submitterId;
	}

	public int getSubmitterId()
	{
		return submitterId;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public String getDetails()
	{
		return details;
	}

	public void setActivityId(int activityId)
	{
		this.activityId = activityId;
	}

	public int getActivityId()
	{
		return activityId;
	}

	public void setPlaceLatitude(double placeLatitude)
	{
		this.placeLatitude = placeLatitude;
	}

	public double getPlaceLatitude()
	{
		return placeLatitude;
	}

	public void setPlaceLongitude(double placeLongitude)
	{
		this.placeLongitude = placeLongitude;
	}

	public double getPlaceLongitude()
	{
		return placeLongitude;
	}

	public void setNeededCompanionsCount(int neededCompanionsCount)
	{
		this.neededCompanionsCount = neededCompanionsCount;
	}

	public int getNeededCompanionsCount()
	{
		return neededCompanionsCount;
	}

	public void setStartTime(int startTime)
	{
		this.startTime = startTime;
	}

	public int getStartTime()
	{
		return startTime;
	}

	public void setCreationTime(int creationTime)
	{
		this.creationTime = creationTime;
	}

	public int getCreationTime()
	{
		return creationTime;
	}

	public boolean isExpired()
	{
		// Only a strictly earlier start counts as expired; a start equal to the current time does
		// not.
		return startTime < TimeUtils.currentSecondsUTC();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Creation time is written before start time, unlike the field list, and Meeting(Parcel)
		// must read exactly this sequence.
		out.writeInt(id);
		out.writeInt(submitterId);
		out.writeDouble(placeLatitude);
		out.writeDouble(placeLongitude);
		out.writeInt(neededCompanionsCount);
		// writeString accepts null details, and readString gives them back as null.
		out.writeString(details);
		out.writeInt(activityId);
		out.writeInt(creationTime);
		out.writeInt(startTime);
	}

	public static final Parcelable.Creator<Meeting> CREATOR = new Parcelable.Creator<Meeting>()
	{
		public Meeting createFromParcel(Parcel in)
		{
			return new Meeting(in);
		}

		public Meeting[] newArray(int size)
		{
			return new Meeting[size];
		}
	};

	/**
	 * A read out of write order would silently put values in the wrong fields, e.g. swapping
	 * creationTime and startTime.
	 */
	private Meeting(Parcel in)
	{
		id = in.readInt();
		submitterId = in.readInt();
		placeLatitude = in.readDouble();
		placeLongitude = in.readDouble();
		neededCompanionsCount = in.readInt();
		details = in.readString();
		activityId = in.readInt();
		creationTime = in.readInt();
		startTime = in.readInt();
	}
}
