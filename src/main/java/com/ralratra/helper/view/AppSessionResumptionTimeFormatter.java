/*
 * Builds a "last seen" text from a session resumption time given in seconds since the epoch. An
 * optional prefix adds a male verb for gender 0 or a female verb for 1. Any other value, including
 * the default -1, adds nothing. The time is then compared with today and yesterday in the device's
 * default calendar and formatted with the today, yesterday or some-day string, filled with the
 * hour and, for other days, the day of month and full month name.
 */
package com.ralratra.helper.view;

import android.content.Context;

import com.ralratra.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formatter class for application session resumption time.
 */
public class AppSessionResumptionTimeFormatter {
	
	private Context context;
	/**
	 * 0 selects the male verb, 1 the female verb, and any other value adds no verb.
	 */
	private int gender; // FOR HAVING DIFFERENT VERBS FOR MALE OR FEMALE CONTEXT.
	
	public AppSessionResumptionTimeFormatter(Context context) { this(context, -1); }
	public AppSessionResumptionTimeFormatter(Context context, int gender) { 
		this.context = context;
		this.gender = gender;
	}
	
	public String format(int appSessionResumptionTime) {
		String formattedAppSessionResumptionTime = "";
		
		if (gender == 0) {
			formattedAppSessionResumptionTime += context.getString(R.string.male_verb) + " ";
		} else if (gender == 1) {
			formattedAppSessionResumptionTime += context.getString(R.string.female_verb) + " ";
		}
		
		Calendar currentDateCalendar = Calendar.getInstance();
		Calendar appSessionResumptionTimeCalendar = Calendar.getInstance();
		// Seconds are multiplied as a long so the millisecond value cannot overflow int.
		appSessionResumptionTimeCalendar.setTimeInMillis(((long) appSessionResumptionTime) * 1000L);
		
		Calendar yesterdayDateCalendar = Calendar.getInstance();
		// Subtracting via DAY_OF_YEAR rolls across the year boundary, e.g. 1 January becomes 31
		// December of the previous year, so isSameDay still matches.
		yesterdayDateCalendar.add(Calendar.DAY_OF_YEAR, -1);
		
		// Days and hour are taken in the device's default time zone.
		int appSessionResumptionHour = appSessionResumptionTimeCalendar.get(Calendar.HOUR_OF_DAY);
		int appSessionResumptionMonthDay = appSessionResumptionTimeCalendar.get(Calendar.DAY_OF_MONTH);
		if (isSameDay(appSessionResumptionTimeCalendar, currentDateCalendar)) { 
			formattedAppSessionResumptionTime += String.format(context.getString(R.string.today_last_seen), appSessionResumptionHour);
		} else if (isSameDay(appSessionResumptionTimeCalendar, yesterdayDateCalendar)) { 
			formattedAppSessionResumptionTime += String.format(context.getString(R.string.yesterday_last_seen), appSessionResumptionHour);
		} else {
			// No locale is passed, so the month name follows the device's default locale.
			SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM");
			Date appSessionResumptionDate = appSessionResumptionTimeCalendar.getTime();
			formattedAppSessionResumptionTime += String.format(context.getString(R.string.some_day_last_seen), 
					appSessionResumptionMonthDay, monthFormatter.format(appSessionResumptionDate), 
					appSessionResumptionHour);
		}
		return formattedAppSessionResumptionTime;
	}
	
	/**
	 * Matches on year plus day of year, so the same date in different years never counts as the
	 * same day.
	 */
	private static boolean isSameDay(Calendar calendar, Calendar otherCalendar) {
		return calendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == otherCalendar.get(Calendar.DAY_OF_YEAR);
	}
}
