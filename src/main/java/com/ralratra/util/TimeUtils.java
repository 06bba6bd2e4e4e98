/*
 * Provides date and time helpers over plain strings and epoch time. Ages are computed from a
 * year-month-day string against the device's current calendar. The year, month and day getters
 * split a delimited date string, and toYYYYMMDD builds one. Durations are formatted as hours,
 * minutes and seconds. Current time is exposed in milliseconds and in truncated seconds from
 * System.currentTimeMillis, which counts from the epoch, so the value does not depend on the time
 * zone.
 */
package com.ralratra.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Returns 0 when parsing fails; otherwise the year difference is reduced by one when the
     * current month, or the same month's day, comes before the birthday's.
     */
    public static int getAge(String birthdayYYYYMMDD) {
        int age = 0;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date birthdayDate = formatter.parse(birthdayYYYYMMDD);
            Calendar birthdayCalendar = Calendar.getInstance();
            birthdayCalendar.setTime(birthdayDate);
            Calendar currentDateCalendar = Calendar.getInstance();
            age = currentDateCalendar.get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
            if (currentDateCalendar.get(Calendar.MONTH) < birthdayCalendar.get(Calendar.MONTH)) {
                --age;
            }
            else if (currentDateCalendar.get(Calendar.MONTH) == birthdayCalendar.get(Calendar.MONTH) && currentDateCalendar.get(Calendar.DAY_OF_MONTH) < birthdayCalendar.get(Calendar.DAY_OF_MONTH)) {
                --age;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return age;
    }

    /**
     * Month and day are not zero-padded, so single-digit values produce shorter fields than the
     * name suggests.
     */
    public static String toYYYYMMDD(int year, int month, int day, String delimiter) {
        return year + delimiter + month + delimiter + day;
    }

    /**
     * 3725 gives 01:02:05; hours do not wrap at 24, so 90000 gives 25:00:00.
     */
    public static String secondsToHHMMSS(int seconds) {
        long s = seconds % 60;
        long m = (seconds % 3600) / 60;
        long h = seconds / 3600;

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    public static int getYear(String dateYYYYMMDD, String delimiter) {
        // String.split treats the delimiter as a regular expression; a missing field or
        // non-numeric text throws instead of returning a value.
        String yearStr = dateYYYYMMDD.split(delimiter)[0];
        return Integer.valueOf(yearStr);
    }

    public static int getMonth(String dateYYYYMMDD, String delimiter) {
        String monthStr = dateYYYYMMDD.split(delimiter)[1];
        return Integer.valueOf(monthStr);
    }

    public static int getDay(String dateYYYYMMDD, String delimiter) {
        String dayStr = dateYYYYMMDD.split(delimiter)[2];
        return Integer.valueOf(dayStr);
    }

    public static long currentMillisUTC() {
        return System.currentTimeMillis();
    }

    public static int currentSecondsUTC() {
        // Integer division truncates the milliseconds, and the result is narrowed to int.
        return (int)(currentMillisUTC()/ 1000L);
    }
}
