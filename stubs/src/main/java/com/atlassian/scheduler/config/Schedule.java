// Stand-in for Confluence's Schedule: only the members the plugins call.
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * Either an interval in milliseconds from a first run time, or a cron expression (seconds,
 * minutes, hours, day of month, month, day of week).
 */
public final class Schedule {

    private final long intervalInMillis;
    private final Date firstRunTime;
    private final String cronExpression;

    private Schedule(long intervalInMillis, Date firstRunTime, String cronExpression) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
        this.cronExpression = cronExpression;
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime == null ? null : new Date(firstRunTime.getTime()), null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(0L, null, cronExpression);
    }

    public boolean isCron() {
        return cronExpression != null;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /** The first run time of an interval schedule; null means now. */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return isCron() ? "cron " + cronExpression
                : "every " + intervalInMillis + " ms from " + firstRunTime;
    }
}
