package com.cyririx.confluence.plugins.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Turns the schedule times kept in the config (hour "1" to "12", minute, "AM"/"PM", all free
 * strings) into dates, and formats dates for the REST answers. The conversions are static, the
 * formatting is done by the injected component. Hours and minutes that are empty or not numbers
 * count as 0, so an unset time never throws.
 */
@Component
public class DateHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.DateHelper");

    private static final String DATE_TIME_PATTERN = "dd MMM yyyy, h:mm a";

    public DateHelper() {
    }

    /**
     * "12" AM is hour 0 and "12" PM is hour 12; any other hour gets 12 added for PM. AM/PM is
     * matched ignoring case, and anything but "PM" counts as AM.
     */
    public static int toHourOfDay(String hour, String amPm) {
        int hourOfDay = toNumber(hour);
        if (hourOfDay == 12) {
            hourOfDay = 0;
        }
        if ("PM".equalsIgnoreCase(amPm == null ? null : amPm.trim())) {
            hourOfDay += 12;
        }
        return hourOfDay;
    }

    public static int toMinute(String minute) {
        return toNumber(minute);
    }

    /**
     * The next time the clock shows the given time: today if that time is still ahead, tomorrow
     * otherwise. Example: at 3 PM, "2" "00" "PM" gives 2 PM tomorrow and "4" "30" "PM" gives 4:30
     * PM today.
     */
    public static Calendar toCalendar(String hour, String minute, String amPm) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();
        setTimeOfDay(calendar, toHourOfDay(hour, amPm), toMinute(minute));
        if (!calendar.after(now)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        logger.debug("Next [" + hour + ":" + minute + " " + amPm + "] is [" + calendar.getTime() + "]");
        return calendar;
    }

    /**
     * Same as toCalendar, as a Date: the first run of a daily job that starts at this time, or the
     * end of a run that lasts until this time.
     */
    public static Date getNextRunDate(String hour, String minute, String amPm) {
        return toCalendar(hour, minute, amPm).getTime();
    }

    /**
     * monthsInterval months after lastEnd, at hourOfDay:minute of that day. Example: lastEnd on 10
     * March, 1 month, 14:00 gives 10 April at 2 PM.
     */
    public static Calendar getNextRunCalendar(long lastEnd, int monthsInterval, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastEnd);
        calendar.add(Calendar.MONTH, monthsInterval);
        setTimeOfDay(calendar, hourOfDay, minute);
        return calendar;
    }

    /**
     * Drops the milliseconds, which the database does not keep, so a stored creation date and
     * the live attachment's date compare equal. Null stays null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        return new Date(Math.floorDiv(date.getTime(), 1000L) * 1000L);
    }

    public String formatDateTime(Date date, String fallback) {
        if (date == null) {
            return fallback;
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH).format(date);
    }

    public String formatCalendar(Calendar calendar, String fallback) {
        return calendar == null ? fallback : formatDateTime(calendar.getTime(), fallback);
    }

    /**
     * A null or 0 timestamp is not recorded and gives the fallback.
     */
    public String formatTimestamp(Long millis, String fallback) {
        if (millis == null || millis <= 0L) {
            return fallback;
        }
        return formatDateTime(new Date(millis), fallback);
    }

    /**
     * Elapsed time as hours:minutes:seconds, e.g. "01:02:03". A missing start or end, or an end
     * before the start, gives the fallback.
     */
    public String formatDuration(Long start, Long end, String fallback) {
        if (start == null || end == null || start <= 0L || end <= 0L || end < start) {
            return fallback;
        }
        long seconds = (end - start) / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600L, (seconds % 3600L) / 60L, seconds % 60L);
    }

    /**
     * The daily window, e.g. "2:00 AM - 6:30 AM". An end hour that is empty or "0" means the job
     * runs until its work is done, shown by untilAllText. No start hour gives "-".
     */
    public String formatScheduledTime(String startHour, String startMinute, String startAmPm,
                                      String endHour, String endMinute, String endAmPm, String untilAllText) {
        if (startHour == null || startHour.trim().isEmpty()) {
            return "-";
        }
        String start = formatTimeOfDay(startHour, startMinute, startAmPm);
        boolean hasEndTime = endHour != null && !endHour.trim().isEmpty() && !endHour.trim().equals("0");
        return start + " - " + (hasEndTime ? formatTimeOfDay(endHour, endMinute, endAmPm) : untilAllText);
    }

    private static String formatTimeOfDay(String hour, String minute, String amPm) {
        return toNumber(hour) + ":" + String.format(Locale.ROOT, "%02d", toMinute(minute))
                + " " + (amPm == null ? "" : amPm.trim().toUpperCase(Locale.ROOT));
    }

    private static void setTimeOfDay(Calendar calendar, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static int toNumber(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.debug("Not a number [" + value + "], using 0");
            return 0;
        }
    }
}
