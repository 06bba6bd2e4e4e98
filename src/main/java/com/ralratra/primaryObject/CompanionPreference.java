/*
 * Holds a wanted companion's gender and an age range from minAge to maxAge, and moves it between
 * Android components as a Parcelable. writeToParcel writes gender, minAge and maxAge as three
 * ints, and the private Parcel constructor reads them back in that same order, so the two must
 * change together.
 */
package com.ralratra.primaryObject;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanionPreference implements Parcelable
{
	private int gender; 
	private int minAge;
	private int maxAge;

	public CompanionPreference(int gender, int minAge, int maxAge)
	{
		this.gender = gender;
		this.minAge = minAge;
		this.maxAge = maxAge;
	}

	public int getGender()
	{
		return gender;
	}

	public int getMinAge()
	{
		return minAge;
	}

	public int getMaxAge()
	{
		return maxAge;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(gender);
		out.writeInt(minAge);
		out.writeInt(maxAge);
	}

	public static final Parcelable.Creator<CompanionPreference> CREATOR = new Parcelable.Creator<CompanionPreference>()
	{
		public CompanionPreference createFromParcel(Parcel in)
		{
			return new CompanionPreference(in);
		}

		public CompanionPreference[] newArray(int size)
		{
			return new CompanionPreference[size];
		}
	};

	/**
	 * Reached through CREATOR when a Parcel is unpacked.
	 */
	private CompanionPreference(Parcel in)
	{
		gender = in.readInt();
		minAge = in.readInt();
		maxAge = in.readInt();

	}
}
