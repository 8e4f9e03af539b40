package com.nordeno.android.sdk.helpers;

import android.text.format.DateFormat;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 *
 * DateHelper to help with formating and getting dates
 */
public class DateHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";//ISO 8601
    private static final String DATE_TIME = "%1$s %2$s";

    /**
     * Get the difference in two dates in milliseconds
     *
     * @param d1 Date 1
     * @param d2 Date 2
     * @return The difference in milliseconds
     */
    public static int diffMilliSeconds(long d1, long d2){
        return (int)(d1 - d2);
    }

    /**
     * Get the difference of two dates in seconds
     *
     * @param d1 Date 1
     * @param d2 Date 2
     * @return The difference in seconds
     */
    public static int diffSeconds(long d1,long d2){
        return (int)((d1 - d2) / 1000);
    }

    /**
     * Get the difference in a date and current date in seconds
     *
     * @param d1 The date
     * @return The difference in seconds
     */
    public static int diffSeconds(long d1){
        return diffSeconds(System.currentTimeMillis(), d1);
    }

    /**
     * Get the difference in a date and current date in minutes
     *
     * @param d1 The date
     * @return The difference in minutes
     */
    public static double diffMinutes(long d1){
        return diffSeconds(System.currentTimeMillis(),d1)/60d;
    }

    /**
     * Format a date in millisecond to a friendly date format
     *
     * @param milliseconds The date
     * @return The formatted date
     */
    public static String formatDate(long milliseconds) {
        return milliseconds > 0 ? DateFormat.getDateFormat(SDKApplication.getContext()).format(new Date(milliseconds)) : null;
    }

    /**
     * Format a date in millisecond to a friendly date format
     *
     * @param milliseconds The date
     * @return The formatted date
     */
    public static String formatMediumDate(long milliseconds) {
        return milliseconds > 0 ? DateFormat.getMediumDateFormat(SDKApplication.getContext()).format(new Date(milliseconds)) : null;
    }

    /**
     * Format a date in millisecond to a friendly date and time format
     *
     * @param milliseconds The date
     * @param time If the function should return time
     * @return An array with two formatted string, date and time
     */
    public static  Object[] formatDate(long milliseconds, boolean time) {
        String [] date = new String[2];

        if(milliseconds > 0) {
            date[0] = DateFormat.getDateFormat(SDKApplication.getContext()).format(new Date(milliseconds));
            date[1] = DateFormat.getTimeFormat(SDKApplication.getContext()).format(new Date(milliseconds));
        }

        return date;
    }

    /**
     * Format a date in millisecond to a friendly date and time format
     *
     * @param milliseconds The date
     * @return The formatted string for date and time
     */
    public static String formatDateTime(long milliseconds) {
        return String.format(DATE_TIME, formatDate(milliseconds, true));
    }

    /**
     * Get a string indicating when something was received
     *
     * @param receiveTime The date needing formatting
     * @return The formatted string indicating when something was received
     */
    public static String getReceived(long receiveTime) {
        String last = "";
        if (receiveTime != 0) {
            double minutes = DateHelper.diffMinutes(receiveTime);
            if (minutes < 1) {
                last = "less than a minute ago";
            } else if (minutes < 60) {
                last = (int) Math.floor(minutes) + " minutes ago";
            } else {
                last = DateHelper.formatDateTime(receiveTime);
            }
        }
        return last;
    }

    /**
     * Get the difference of two dates in days
     *
     * @param d1 Date 1
     * @param d2 Date 2
     * @return The difference in days
     */
    public static int diffDays(long d1,long d2){
        return diffSeconds(d1, d2)/60/60/24;
    }

    /**
     * Get the difference in a date and current date in days
     *
     * @param d1 The date
     * @return The difference in days
     */
    public static int diffDays(long d1){
        return diffDays(System.currentTimeMillis(), d1);
    }

    /**
     * Parse a date with ISO/8601 format
     *
     * @param date The date in string format
     * @return The date parsed, adjusted to the TimeZone for the user
     */
    public static long parse(String date) {

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        Calendar cal = Calendar.getInstance();

        Date d;
        long parse = 0;
        try {
            d = format.parse(date);
            // Read as local time, so the zone's offset at that date, not today's, is added back.
            parse = d.getTime() + cal.getTimeZone().getOffset(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse;
    }

    /**
     * Formats a date to ISO/8601 format
     *
     * @param date The date needing formatting
     * @return The formatted date
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return format.format(date);
    }

    /**
     * Parse a date and return a relative string
     *
     * @param date The date in string format
     * @return the relative String
     */
    public static String relative(String date) {

        long millis = Long.parseLong(date.substring(0,8), 16) * 1000L;
        int days = DateHelper.diffDays(millis);
        int seconds = DateHelper.diffSeconds(millis);

        if (days == 0) {
            if (seconds >= 0 && seconds <= 10) {
                return ResourcesHelper.getString(R.string.nordeno_just_a_moment);
            } else if (seconds >= 11 && seconds <= 59) {
                return relativeDateFormatter(seconds, 1, ResourcesHelper.getString(R.string.nordeno_seconds));
            } else if (seconds >= 60 && seconds <= 119) {
                return ResourcesHelper.getString(R.string.nordeno_a_minute_ago);
            } else if (seconds >= 120 && seconds <= 3599) {
                return relativeDateFormatter(seconds, 60, ResourcesHelper.getString(R.string.nordeno_minutes));
            } else if (seconds >= 3600 && seconds <= 7200) {
                return ResourcesHelper.getString(R.string.nordeno_an_hour_ago);
            } else {
                return relativeDateFormatter(seconds, 3600, ResourcesHelper.getString(R.string.nordeno_hours));
            }
        } else if (days == 1) {
            return ResourcesHelper.getString(R.string.nordeno_yesterday);
        } else if (days >= 2 && days <= 6) {
            return relativeDateFormatter(days, 1, ResourcesHelper.getString(R.string.nordeno_days));
        } else if (days >= 7 && days <= 13) {
            return ResourcesHelper.getString(R.string.nordeno_last_week);
        } else if (days >= 14 && days <= 30) {
            return relativeDateFormatter(days, 7, ResourcesHelper.getString(R.string.nordeno_weeks));
        } else {
            return formatMediumDate(millis);
        }
    }

    /**
     * formatter for various date side kicks
     *
     * @param unit The unit for date
     * @param divisor The number which formula will be applied
     * @param stringMod The string modifier to be applied like a minute, seconds etc
     * @return The relatively formatted string
     */
    public static String relativeDateFormatter(int unit, int divisor, String stringMod) {
        int value = (((unit + (divisor / 2)) / divisor));
        return String.format(ResourcesHelper.getString(R.string.nordeno_time_ago), value, stringMod);
    }

    /**
     * Format a time String
     *
     * @param time The time
     * @return The formated String
     */
    public static String getTimeFormat(long time) {
        return String.format("%s:%s",
                Utilities.twoDigits(TimeUnit.MILLISECONDS.toMinutes(time)),
                Utilities.twoDigits(TimeUnit.MILLISECONDS.toSeconds(time)
                        - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(time)))
        );
    }

    /**
     * Get a time from String
     *
     * @param duration The strig time
     * @return The time in milliseconds
     */
    public static float getTime(String duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        float millis = 0;
        try {
            millis = sdf.parse("1970-01-01" + " " + duration).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }
}
