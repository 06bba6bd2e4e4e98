package com.ralratra.helper.time;

import java.util.Calendar;

/**
 * Class for determining sleep time.
 */
public class SleepTimeDeterminer {
	
	private int sleepTimeStartHour;
	private int sleepTimeEndHour;

	/**
	 * Class for determining sleep time. Sleeping starts at 23:00 
	 * and ends at 07:00. 
	 */
	public SleepTimeDeterminer() { this(23, 7); }
	
	/**
	 * Class for determining sleep time.
	 * 
	 * @param sleepTimeStartHour Start time of sleeping.
	 * @param sleepTimeEndHour End time of sleeping.
	 */
	public SleepTimeDeterminer(int sleepTimeStartHour, int sleepTimeEndHour) {
		this.sleepTimeStartHour = sleepTimeStartHour;
		this.sleepTimeEndHour = sleepTimeEndHour;
	}
	
	/**
	 * Determines whether a time is sleeping time or not.
	 * 
	 * @param currentTime Time to be checked whether it is
	 * a sleeping time or not in seconds UTC.
	 * 
	 * @return True if current time is a sleeping time, false otherwise.
	 */
	public boolean isSleepTime(int currentTime) {
		// The hour is read in the device's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime * 1000L);
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Sleep time spanning midnight
		if (sleepTimeStartHour > sleepTimeEndHour) {
			// The start hour is inclusive and the end hour exclusive; with 23 and 7, the hours
			// 23:00 through 06:59 are sleep time.
			return hour >= sleepTimeStartHour || hour < sleepTimeEndHour;
		}
		// Equal start and end hours give no sleep time at all.
		return hour >= sleepTimeStartHour && hour < sleepTimeEndHour;
	}
}
