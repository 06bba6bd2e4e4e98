/*
 * Turns a profile from one of four social-network sources (a Facebook GraphUser, a Google Plus
 * Person, a VK API response or an Odnoklassniki JSON string) into a pair of a prefixed login and a
 * User. The Facebook, VK and Odnoklassniki overloads map "male" to 0 and other values to 1, and
 * the Facebook and VK birth dates go through reformatDateString into yyyy-MM-dd. The login prefix
 * keeps equal ids from two networks apart.
 */
package com.ralratra.preliminary.socialNetworksIntegration;

import android.support.v4.util.Pair;

import com.ralratra.primaryObject.User;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class ThirdPartyProfileAdapter
{
	private final String RALRATRA_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * %d takes the integer VK id, so id 123 gives "vk_user_123"; the other templates take string
	 * ids.
	 */
	private final String VKONTAKTE_USER_LOGIN_TEMPLATE = "vk_user_%d";
	private final String ODNOKLASSNIKI_USER_LOGIN_TEMPLATE = "o_user_%s";
	private final String FACEBOOK_USER_LOGIN_TEMPLATE = "f_user_%s";
	private final String GOOGLE_PLUS_USER_LOGIN_TEMPLATE = "gp_user_%s";
	
	public Pair<String, User> from(GraphUser user)
	{
		String name = user.getFirstName();
		// Any gender value other than "male" maps to 1.
		int gender = user.asMap().get("gender").toString().equals("male") ? 0 : 1; // TODO "male", "female" wrap to public const variables
		
		String facebookDateFormat = "MM/dd/yyyy";
		// A birthday such as "07/04/1990" becomes "1990-07-04"; an unparseable one gives "".
		String birthDate = reformatDateString(user.getBirthday(), facebookDateFormat, RALRATRA_DATE_FORMAT);
		
		// Every overload passes 0 as the User's first argument.
		return new Pair<String, User>(String.format(FACEBOOK_USER_LOGIN_TEMPLATE, user.getId()), new User(0, name, gender, birthDate));
	}
	
	public Pair<String, User> from(Person person)
	{
		String name = person.getName().getGivenName(); // todo w/o surname?
		// The Google Plus gender code is stored as given, without the 0/1 mapping of the other
		// sources.
		int gender = person.getGender();
		String birthDate = "";
		// A birthday that is present is kept in its own format, not reformatted.
		if (person.hasBirthday())
			birthDate = person.getBirthday();
		return new Pair<String, User>(String.format(GOOGLE_PLUS_USER_LOGIN_TEMPLATE, person.getId()), new User(0, name, gender, birthDate));		
	}
	
	public Pair<String, User> from(VKResponse vkResponse)
	{
		// The parsed model is read as a list of full VK users, and only its first entry is used.
		VKApiUserFull user = ((VKList<VKApiUserFull>)vkResponse.parsedModel).get(0);
		String name = user.first_name;
		int gender = user.sex == 2 ? 0 : 1; // VK sex 2 is male
		String birthDate = "";
		// A partial date such as "4.7" has no year, skips reformatting and leaves "".
		if (isVkontakteUserHasFullBirthDate(user))
		{
			String vkontakteDateFormat = "d.M.yyyy";
			// E.g. "4.7.1990" becomes "1990-07-04".
			birthDate = reformatDateString(user.bdate, vkontakteDateFormat, RALRATRA_DATE_FORMAT);
		}

		return new Pair<String, User>(String.format(VKONTAKTE_USER_LOGIN_TEMPLATE, user.getId()), new User(0, name, gender, birthDate));
	}

	/**
	 * A field the user does not share gives "" (gender -1), which the basic information form asks
	 * for. Login is null if "uid" is missing.
	 */
	public Pair<String, User> from(String oKResponse)
	{
		String login = null;
		String name = null;
		int gender = -1;
		String birthDate = null; 
		
		try
		{
			JSONObject jsonObject = new JSONObject(oKResponse);
			// When getString throws, the catch skips the remaining lines, so name, gender and
			// birthDate keep their initial null, -1 and null.
			login = String.format(ODNOKLASSNIKI_USER_LOGIN_TEMPLATE, jsonObject.getString("uid"));
			name = jsonObject.optString("first_name");
			if (jsonObject.optString("gender").equals("male"))
				gender = 0;
			else if (jsonObject.has("gender"))
				gender = 1;
			birthDate = jsonObject.optString("birthday");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return new Pair<String, User>(login, new User(0, name, gender, birthDate));
	}

	private String reformatDateString(String dateString, String currentFormat, String newFormat)
	{
		String newDateString = "";
		try
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(currentFormat);
			Date date = simpleDateFormat.parse(dateString);
			// One formatter does both steps: it parses with the source pattern, then switches
			// pattern and formats the parsed Date.
			simpleDateFormat.applyPattern(newFormat);
			newDateString = simpleDateFormat.format(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return newDateString;
	}
	
	// a full VK birth date has day, month and year separated by two dots
	private boolean isVkontakteUserHasFullBirthDate(VKApiUserFull vkUser)
	{
		String vkUserBirthDate = vkUser.bdate;
		// Counts dots as the length lost by removing them: "4.7.1990" has 8 characters and 6
		// without dots, giving 2.
		return vkUserBirthDate.length() - vkUserBirthDate.replace(".", "").length() == 2;
	}
}
