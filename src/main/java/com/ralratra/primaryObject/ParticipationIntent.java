/*
 * Ties one user to one meeting by ids and has its own id, built from explicit values, a JSON
 * object or a Parcel. Its "m_i" and "u_i" keys are the ones Meeting reads for its meeting and user
 * ids, and "p_i_i" is the key RatingDelta reads for the intent it refers to.
 */
package com.ralratra.primaryObject;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipationIntent implements Parcelable, Serializable 
{
	private int id;
	private int meetingId;
	private int userId;

	public ParticipationIntent(int id, int meetingId, int userId)
	{
		this.id = id;
		this.meetingId = meetingId;
		this.userId = userId;
	}

	public ParticipationIntent(JSONObject participationIntentInJSON)
	{
		try
		{
			// A missing or mistyped key leaves that field and the later ones at 0.
			this.id = participationIntentInJSON.getInt("p_i_i");
			this.meetingId = participationIntentInJSON.getInt("m_i");
			this.userId = participationIntentInJSON.getInt("u_i");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getId()
	{
		return id;
	}

	public int getMeetingId()
	{
		return meetingId;
	}

	public int getUserId()
	{
		return userId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Three ints in the order the private Parcel constructor reads them.
		out.writeInt(id);
		out.writeInt(meetingId);
		out.writeInt(userId);
	}

	public static final Parcelable.Creator<ParticipationIntent> CREATOR = new Parcelable.Creator<ParticipationIntent>()
	{
		public ParticipationIntent createFromParcel(Parcel in)
		{
			return new ParticipationIntent(in);
		}

		public ParticipationIntent[] newArray(int size)
		{
			return new ParticipationIntent[size];
		}
	};

	private ParticipationIntent(Parcel in)
	{
		id = in.readInt();
		meetingId = in.readInt();
		userId = in.readInt();
	}
}
