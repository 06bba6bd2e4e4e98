package com.ralratra.primaryObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralratra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's public profile. Gender is 0 for male, 1 for female and -1 when unknown. The birth date
 * is "Y-M-D", "" when a social network did not give it and null when not yet picked.
 */
public class User implements Parcelable
{
	private int id;
	private String name;
	private int gender;
	private String birthDate;
	private List<Integer> interests = new ArrayList<>();

	public User()
	{
		gender = -1;
	}

	public User(int id, String name, int gender, String birthDate)
	{
		this.id = id;
		this.name = name;
		this.gender = gender;
		this.birthDate = birthDate;
	}

	/**
	 * Reads a get_user.php reply, into which the caller has put "u_i". The interests come as CSV
	 * of meeting activity ids. Fields after a failing key keep the no-argument defaults.
	 */
	public User(JSONObject userInJSON)
	{
		this();

		try
		{
			this.id = userInJSON.getInt("u_i");
			this.name = userInJSON.getString("u_n");
			this.gender = userInJSON.getInt("u_g");
			this.birthDate = userInJSON.getString("u_b_d");
			for (String interest : StringUtils.fromCSV(userInJSON.getString("u_int")))
			{
				interests.add(Integer.valueOf(interest));
			}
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

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getGender()
	{
		return gender;
	}

	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public String getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(String birthDate)
	{
		this.birthDate = birthDate;
	}

	/**
	 * The user's own list, so callers change the interests in place.
	 */
	public List<Integer> getInterests()
	{
		return interests;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(gender);
		out.writeString(birthDate);
		out.writeList(interests);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
	{
		public User createFromParcel(Parcel in)
		{
			return new User(in);
		}

		public User[] newArray(int size)
		{
			return new User[size];
		}
	};

	/**
	 * Reads must follow writeToParcel's order.
	 */
	private User(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		gender = in.readInt();
		birthDate = in.readString();
		in.readList(interests, Integer.class.getClassLoader());
	}
}
