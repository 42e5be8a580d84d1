package com.drarerex.frame.model;

import org.joda.time.DateTime;

/**
 * A calendar day: the day that holds the given date time, in its zone. Days compare as calendar
 * days, whatever their zones.
 */
public class Day implements Comparable<Day> {

    private final DateTime dateTime;

    public Day(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public DateTime getStartOfDay() {
        return dateTime.withTimeAtStartOfDay();
    }

    /** The last millisecond of the day. */
    public DateTime getEndOfDay() {
        return dateTime.withTimeAtStartOfDay().plusDays(1).minusMillis(1);
    }

    public Integer getYear() {
        return dateTime.getYear();
    }

    public Integer getDayOfYear() {
        return dateTime.getDayOfYear();
    }

    public Integer getMonth() {
        return dateTime.getMonthOfYear();
    }

    public Integer getDayOfMonth() {
        return dateTime.getDayOfMonth();
    }

    public String format(String pattern) {
        return dateTime.toString(pattern);
    }

    /** The day of the month, e.g. "12". */
    public String getDayText() {
        return String.valueOf(dateTime.getDayOfMonth());
    }

    /** The short week day name, e.g. "Mon". */
    public String getWeekDayText() {
        return dateTime.toString("EEE");
    }

    @Override
    public int compareTo(Day other) {
        return dateTime.toLocalDate().compareTo(other.dateTime.toLocalDate());
    }
}
