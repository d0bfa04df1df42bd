/*
 * Tests DateHelper's conversions from the 12-hour schedule fields, all of them strings (hour,
 * minute, AM/PM), into calendar values, and the schedule and duration text it renders. Static
 * methods give hours of the day and next run times. Instance methods format text and take a
 * fallback string to show when a value is unset.
 */
package com.cyririx.confluence.plugins.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateHelperTest {

    private final DateHelper dateHelper = new DateHelper();

    @Test
    void twelveHourTimesBecomeHoursOfTheDay() {
        // 12 AM is hour 0 and 12 PM is hour 12. Other PM hours add 12, and the marker's case is
        // ignored.
        assertEquals(0, DateHelper.toHourOfDay("12", "AM"));
        assertEquals(12, DateHelper.toHourOfDay("12", "PM"));
        assertEquals(13, DateHelper.toHourOfDay("1", "pm"));
        assertEquals(7, DateHelper.toHourOfDay("7", "AM"));
        // an unset schedule does not throw
        assertEquals(0, DateHelper.toHourOfDay("", ""));
        assertEquals(0, DateHelper.toMinute(null));
    }

    @Test
    void nextRunIsTheNextTimeTheClockShowsTheStartTime() {
        long now = System.currentTimeMillis();
        // Only the time of day is checked, along with the result falling within the next 24 hours,
        // so the test holds whenever it runs.
        Date next = DateHelper.getNextRunDate("3", "45", "PM");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(next);
        assertEquals(15, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, calendar.get(Calendar.MINUTE));
        assertEquals(0, calendar.get(Calendar.SECOND));
        assertTrue(next.getTime() > now && next.getTime() <= now + 24L * 3600 * 1000, next.toString());
    }

    @Test
    void nextCalculationIsMonthsAfterTheLastEndAtTheStartTime() {
        long lastEnd = new GregorianCalendar(2025, Calendar.MARCH, 10, 18, 5).getTimeInMillis();
        // The next run comes one month after the last end, on the same day of the month, with the
        // clock set to the 2 PM start time rather than the end's 18:05.
        Calendar next = DateHelper.getNextRunCalendar(lastEnd, 1, DateHelper.toHourOfDay("2", "PM"), DateHelper.toMinute("00"));
        assertEquals(new GregorianCalendar(2025, Calendar.APRIL, 10, 14, 0).getTime(), next.getTime());
    }

    @Test
    void truncationDropsTheMilliseconds() {
        // 999 ms are dropped, leaving whole seconds.
        assertEquals(new Date(1700000000000L), DateHelper.truncateDate(new Date(1700000000999L)));
    }

    @Test
    void scheduleAndDurationText() {
        assertEquals("2:00 AM - 6:30 AM", dateHelper.formatScheduledTime("2", "0", "AM", "6", "30", "am", "until done"));
        // An end of 0:00 AM shows the given text instead of a time, and a single-digit minute is
        // zero-padded.
        assertEquals("2:05 PM - until done", dateHelper.formatScheduledTime("2", "5", "PM", "0", "00", "AM", "until done"));
        assertEquals("-", dateHelper.formatScheduledTime("", "", "", "", "", "", "until done"));
        // 3723000 ms is 1 h 2 min 3 s, printed as 01:02:03. An end time of 0, or a timestamp of 0,
        // gives the fallback text.
        assertEquals("01:02:03", dateHelper.formatDuration(1000L, 1000L + 3723000L, "not recorded"));
        assertEquals("not recorded", dateHelper.formatDuration(1000L, 0L, "not recorded"));
        assertEquals("not recorded", dateHelper.formatTimestamp(0L, "not recorded"));
    }
}
