// Stand-in for material-calendarview's CalendarDay (com.prolificinteractive.materialcalendarview), written for this project: only the members the app calls.
package com.prolificinteractive.materialcalendarview;

import java.util.Calendar;

/**
 * One day of the calendar: a year, a month counted from 0 as java.util.Calendar counts it, and a day of the month.
 */
public final class CalendarDay {

    /**
     * No equals here, unlike the library's, which compares dates.
     */
    final int year;
    final int month;
    final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    /** The day as yyyymmdd, to compare days. */
    int key() {
        return year * 10000 + month * 100 + day;
    }

    Calendar toCalendar() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }
}
