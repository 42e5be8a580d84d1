package com.drarerex.frame.provider.utils;

import android.text.format.DateUtils;

import com.drarerex.frame.R;
import com.drarerex.frame.model.Day;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class DateHelper {

    /**
     * Formats the milliseconds to a string of hours, minutes and seconds,
     * using the plural resources and skipping units that are zero.
     *
     * @param pTime time span in milliseconds
     * @return String Value
     */
    public static String millisecondsToString2(long pTime) {
        Logger.debug("DateHelper", "millisecondsToString() called with: pTime = [" + pTime + "]");

        // Sub-second remainders are dropped. Example: 3,725,000 ms gives 1 hour, 2 minutes and 5
        // seconds.
        long hours = pTime / DateUtils.HOUR_IN_MILLIS;
        pTime -= hours * DateUtils.HOUR_IN_MILLIS;

        long minutes = 0;
        if (pTime > 0) {
            minutes = pTime / DateUtils.MINUTE_IN_MILLIS;
        }
        pTime -= minutes * DateUtils.MINUTE_IN_MILLIS;

        long seconds = 0;
        if (pTime > 0) {
            seconds = pTime / DateUtils.SECOND_IN_MILLIS;
        }

        StringBuilder sb = new StringBuilder("");
        // Units that are zero come back as an empty string and are left out, so 0 ms gives an
        // empty result.
        String hour = DateHelper.toUnitString(hours);
        if (TextUtilsFrame.isNotEmpty(hour)) {
            // The unit value is narrowed to int because it is the quantity that picks the plural
            // form.
            sb.append(ResourceHelper.getQuantityString(R.plurals.hours, (int) hours, hour));
            sb.append(" ");
        }
        String minute = DateHelper.toUnitString(minutes);
        if (TextUtilsFrame.isNotEmpty(minute)) {
            sb.append(ResourceHelper.getQuantityString(R.plurals.minutes, (int) minutes, minute));
            sb.append(" ");
        }
        String second = DateHelper.toUnitString(seconds);
        if (TextUtilsFrame.isNotEmpty(second)) {
            sb.append(ResourceHelper.getQuantityString(R.plurals.seconds, (int) seconds, second));
        }
        return sb.toString();
    }


    private static String toUnitString(long time) {
        return formatTimeUnit(time, false);
    }

    /**
     * Returns an empty string for zero or negative values, which is how callers know to skip a
     * unit.
     */
    private static String formatTimeUnit(long time, boolean showLeadingZero) {
        String timeString = "";
        if (time > 0) {
            if (showLeadingZero) {
                timeString = (time > 10 ? String.valueOf(time) : String.valueOf(0) + time);
            } else {
                timeString = String.valueOf(time);
            }
        }
        return timeString;
    }

    public static Date toDate2(Calendar calendar) {
        return calendar.getTime();
    }

    public static Calendar toCalendar(Date date) {
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(date);
        return myCal;
    }

    public static int daysBetween(Day day1, Day day2) {
        return absoluteDaysBetween(day1.getDateTime(), day2.getDateTime());
    }

    /**
     * Days between two date times. The returned number of days is the absolute
     * number of days between the two and will always be positive or 0
     *
     * @param d1 the first date
     * @param d2 the second date
     */
    public static int absoluteDaysBetween(DateTime d1, DateTime d2) {
        // Both values are moved to midnight first, so whole calendar dates are counted. For
        // example, 23:00 to 01:00 the next day counts as 1, not 0.
        return Math.abs(Days.daysBetween(d1.withTimeAtStartOfDay(), d2.withTimeAtStartOfDay()).getDays());
    }

    public static String getDefaultTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /* Calculation */

    /**
     * @param date Date to convert
     * @return Returns the specified date with the default timezone
     */
    public static Date toDateFromSeconds(long date) {
        // An empty zone id means the default time zone is used.
        return toDateInZone(date, "");
    }

    /**
     * @param date       Date to convert
     * @param timeZoneId new TimeZone identifier
     * @return Returns the specified date with the new timezone
     */
    public static Date toDateInZone(long date, String timeZoneId) {
        return DateHelper.toDateTimeFromSeconds(date, timeZoneId).toDate();
    }

    /**
     * @return Returns the current time with the default format {@link #formatDefault(long)}
     */
    public static String formatNow() {
        long currentTimeSeconds = currentTimeSeconds();
        return DateHelper.formatDefault(currentTimeSeconds);
    }

    /**
     * @param date Date to format.
     * @return Returns the specified date with the default parse pattern MMMM d, yyyy by default.
     */
    public static String formatDefault(long date) {
        return DateHelper.formatWithPattern(date, "MMMM d, yyyy");
    }

    /**
     * @param date         Date to format.
     * @param parsePattern Parse pattern to use to format the date
     * @return Returns the specified date with the default timezone and the selected parse pattern
     */
    public static String formatWithPattern(long date, String parsePattern) {
        return formatInZone(date, parsePattern, "");
    }

    /**
     * @param date         Date to format.
     * @param parsePattern Parse pattern to use to format the date
     * @param timeZone     new TimeZone identifier
     * @return Returns the specified date with the new timezone and pattern {@link #formatWithPattern(long, String)}
     */
    public static String formatInZone(long date, String parsePattern, String timeZone) {
        // The input is in seconds, not milliseconds, and an empty zone id falls back to the
        // default zone.
        DateTime dateTime = DateHelper.toDateTimeFromSeconds(date, timeZone);
        return DateHelper.formatDateTime(dateTime, parsePattern);
    }

    /**
     * @param dateTime     Date to format.
     * @param parsePattern Parse pattern to use to format the date
     * @return Returns the specified date with the selected pattern, or MMMM d, yyyy when the pattern is empty
     */
    public static String formatDateTime(DateTime dateTime, String parsePattern) {
        parsePattern = TextUtilsFrame.isNotEmpty(parsePattern) ? parsePattern : "MMMM d, yyyy";
        return dateTime.toString(parsePattern);
    }

    /**
     * @param date         First date
     * @param compareDate  date compare
     * @param parsePattern Parse pattern to use to format the date
     * @return Returns the specified date with +1 , -1 string in the second parameter
     */
    public static String formatDateWithDayOffset(DateTime date, DateTime compareDate, String parsePattern) {
        String formatted = formatDateTime(date, parsePattern);

        Day dateDay1 = new Day(date);
        Day dateDay2 = new Day(compareDate);

        // On the same calendar day no offset suffix is added.
        if (isSameDay(dateDay1, dateDay2)) {
            return formatted;
        }

        // The sign depends on whether the date falls before compareDate.
        formatted += isBefore2(dateDay1, dateDay2) ? " -" : " +";
        formatted += String.valueOf(1);
        return formatted;
    }

    /**
     * @param startTime date start span
     * @param endTime   date end span
     * @return Returns the specified date with with starttime and endtime in parameter
     */
    public static String formatDateSpan(Long startTime, Long endTime, String zoneId) {
        // Both times are read as seconds in the same zone. A null start or end throws on unboxing.
        Day startDay = new Day(toDateTimeFromSeconds(startTime, zoneId));
        Day endDay = new Day(toDateTimeFromSeconds(endTime, zoneId));
        StringBuilder formattedDate = new StringBuilder("");

        // Same day gives "MMM d, yyyy". Same month gives "MMM d-d, yyyy". Same year gives "MMM
        // d-MMM d, yyyy". Otherwise both full dates are joined with "-".
        if (startDay.getYear().equals(endDay.getYear())) {
            // Day of year is only compared once the years are known to match, so it identifies the
            // exact date.
            if (startDay.getDayOfYear().equals(endDay.getDayOfYear())) {
                formattedDate.append(startDay.getStartOfDay().toString("MMM d, yyyy"));
            } else if (startDay.getMonth().equals(endDay.getMonth())) {
                formattedDate.append(startDay.format("MMM"));
                formattedDate.append(" ");
                formattedDate.append(startDay.getDayOfMonth());
                formattedDate.append("-");
                formattedDate.append(endDay.getDayOfMonth());
                formattedDate.append(startDay.getStartOfDay().toString(", yyyy"));
            } else {
                formattedDate.append(startDay.getStartOfDay().toString("MMM d"));
                formattedDate.append("-");
                formattedDate.append(endDay.getStartOfDay().toString("MMM d"));
                formattedDate.append(startDay.getStartOfDay().toString(", yyyy"));
            }
        } else {
            formattedDate.append(startDay.getStartOfDay().toString("MMM d, yyyy"));
            formattedDate.append("-");
            formattedDate.append(endDay.getStartOfDay().toString("MMM d, yyyy"));
        }

        return formattedDate.toString();
    }

    /* Joda date time in mlls */

    public static DateTime toDateTimeInZone(long date, String timeZoneId) {
        // This takes milliseconds. An empty id uses the default zone, and Joda rejects an unknown
        // id with an IllegalArgumentException.
        return TextUtilsFrame.isNotEmpty(timeZoneId) ? new DateTime(date, DateTimeZone.forID(timeZoneId)) : new DateTime(date);
    }


    /* Joda date time in seconds */

    public static DateTime toDateTime(long date) {
        return toDateTimeFromSeconds(date, "");
    }

    public static DateTime toDateTimeFromSeconds(long date, String timeZone) {
        // Converts seconds to milliseconds. For example, 1,500,000,000 s becomes 1,500,000,000,000
        // ms.
        return toDateTimeInZone(date * 1000, timeZone);
    }


    /* Joda time in different timezones */


    public static Day currentDay(String timeZone) {
        // The current time is cut to whole seconds before conversion.
        return new Day(DateHelper.toDateTimeFromSeconds(DateHelper.currentTimeMillis() / 1000, timeZone));
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getMillisAtStartOfDay(String timeZone) {
        Day day = DateHelper.today(timeZone);
        // This is midnight in the given zone, expressed as epoch milliseconds.
        long millis = day.getStartOfDay().getMillis();
        return millis;
    }

    public static Day today(String timeZoneId) {
        DateTime dt = DateHelper.toDateTimeInZone(DateHelper.currentTimeMillis(), timeZoneId);
        return new Day(dt);
    }

// Aux


    /** The current time in epoch seconds. */
    public static long getCurrentTime() {
        return currentTimeSeconds();
    }

    /**
     * Epoch seconds as a Date. A Date is an instant, so the zone the time belongs to does not
     * change it.
     */
    public static Date parseDate(long time, String timeZoneId) {
        return toDateFromSeconds(time);
    }

    public static long currentTimeSeconds() {
        return DateHelper.currentTimeMillis() / 1000;
    }

    public static long getSecondsAtStartOfDay(String timeZone) {
        return DateHelper.getMillisAtStartOfDay(timeZone) / 1000;
    }

    public static String getRelativeTimeSpan(Date from, Date to) {
        long fTime = from.getTime();
        long tTime = to.getTime();
        // Argument order matters: "to" is the described time and "from" is the reference point, so
        // a later "to" reads as a future span.
        return DateUtils.getRelativeTimeSpanString(tTime, fTime, DateUtils.SECOND_IN_MILLIS).toString();
    }


    public static boolean isSameDay(Day day1, Day day2) {
        // Both fields are compared, because the day of year repeats every year.
        return day1.getDayOfYear().equals(day2.getDayOfYear()) && day1.getYear().equals(day2.getYear());
    }

    public static boolean isBefore2(Day day1, Day day2) {
        return day1.compareTo(day2) < 0;
    }

}
