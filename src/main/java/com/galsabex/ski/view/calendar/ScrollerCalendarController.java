package com.galsabex.ski.view.calendar;

/**
 * Told which month of ScrollerCalendar was tapped.
 */
public interface ScrollerCalendarController {
    /**
     * @param month 0-based, as Calendar.MONTH
     */
    void onMonthOfYearSelected(int year, int month);
}
