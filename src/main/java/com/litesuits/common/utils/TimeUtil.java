/*
 * Classifies a timestamp against booking hours and counts calendar days between two timestamps,
 * both using the default time zone from Calendar.getInstance.
 */
package com.litesuits.common.utils;

import java.util.Calendar;

/**
 * Time checks for booking repairs.
 */
public class TimeUtil {

    /**
     * -1 before 9:00, 0 from 9:00 until 20:30, 1 from 20:30 on the day of the given time (the last
     * slot, 21:00, must be booked half an hour ahead).
     */
    public static int inWorkTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Minutes since midnight: 20:29 is 1229, under 1230, so 0; 20:30 is 1230, so 1.
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (minutes < 9 * 60) {
            return -1;
        }
        if (minutes < 20 * 60 + 30) {
            return 0;
        }
        return 1;
    }

    /**
     * Calendar days from the first time to the second, negative when the second is earlier.
     */
    public static int dateDifference(long from, long to) {
        // Half a day is added before integer division so a day made 23 or 25 hours long by a clock
        // change still counts as one: 23 hours plus 12 is 35, which divides to 1.
        return (int) ((startOfDay(to) - startOfDay(from) + 12 * 3600 * 1000L) / (24 * 3600 * 1000L));
    }

    /**
     * Midnight at the start of the given time's day, in the default time zone.
     */
    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
