/*
 * A rating change with a float value, tied to a participation intent id and a source user id. It
 * is built from explicit values, a JSON object or a Parcel, and only the value can change after
 * construction. Its "p_i_i" key matches the id ParticipationIntent reads.
 */
package com.ralratra.primaryObject;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDelta implements Parcelable, Serializable
{
	private float value;
	private int participationIntentId;
	private int sourceUserId;
	
	public RatingDelta(float value, int participationIntentId, int sourceUserId)
	{
		this.value = value;
		this.participationIntentId = participationIntentId;
		this.sourceUserId = sourceUserId;
	}
	
	public RatingDelta(JSONObject ratingDeltaInJSON)
	{
		try
		{
			// The number is read as a double and narrowed to float, so digits beyond float
			// precision are lost, e.g. 0.1 is stored as the nearest float.
			this.value = (float)ratingDeltaInJSON.getDouble("r_d_v");
			this.participationIntentId = ratingDeltaInJSON.getInt("p_i_i");
			this.sourceUserId = ratingDeltaInJSON.getInt("u_i");
		}
		catch (JSONException e)
		{
			// A missing key leaves that field and the later ones at 0.
			e.printStackTrace();
		}
	}
	
	public void setValue(float value)
	{
		this.value = value;
	}
	
	public float getValue()
	{
		return value;
	}
	
	public int getParticipationIntentId()
	{
		return participationIntentId;
	}

	public int getSourceUserId()
	{
		return sourceUserId;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// A float then two ints, the order RatingDelta(Parcel) reads them in.
		out.writeFloat(value);
		out.writeInt(participationIntentId);
		out.writeInt(sourceUserId);
	}

	public static final Parcelable.Creator<RatingDelta> CREATOR = new Parcelable.Creator<RatingDelta>()
	{
		public RatingDelta createFromParcel(Parcel in)
		{
			return new RatingDelta(in);
		}

		public RatingDelta[] newArray(int size)
		{
			return new RatingDelta[size];
		}
	};

	private RatingDelta(Parcel in)
	{
		value = in.readFloat();
		participationIntentId = in.readInt();
		sourceUserId = in.readInt();
	}
}
