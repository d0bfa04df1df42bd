/*
 * Describes a scheduled background job for REST: its start and end time window, an interval
 * option, the last and next run times, progress as processed and total space counts, and running
 * and licence flags. The two time beans are created once in the constructor and never replaced,
 * and setStartTime and setEndTime write hour, minute and am/pm into those same objects. Other
 * values are stored as ready-to-show strings, set in groups by the setters.
 */
package com.cyririx.confluence.plugins.rest.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledJobBean implements Serializable {

    /**
     * Final and assigned in the constructor, so getStartTime and getEndTime never return null.
     */
    @XmlElement
    private final ScheduledTimeBean startTime;

    @XmlElement
    private final ScheduledTimeBean endTime;

    @XmlElement
    private String scheduledTime;

    @XmlElement
    private OptionBean interval;

    @XmlElement
    private String lastRunStartTime;

    @XmlElement
    private String lastRunEndTime;

    @XmlElement
    private String lastRunDuration;

    @XmlElement
    private String nextRunTime;

    @XmlElement
    private String upcomingRunTime;

    @XmlElement
    private String status;

    @XmlElement
    private int spaceCount;

    @XmlElement
    private int spaceProcessedCount;

    @XmlElement
    private boolean isScheduled;

    @XmlElement
    private boolean isRunning;

    @XmlElement
    private boolean isEvaluationLicense;

    @XmlElement
    private boolean isEvaluationMessage;

    public ScheduledJobBean() {
        this.startTime = new ScheduledTimeBean();
        this.endTime = new ScheduledTimeBean();
    }

    public ScheduledTimeBean getStartTime() {
        return startTime;
    }

    /**
     * Changes the existing ScheduledTimeBean in place, so a reference returned earlier by
     * getStartTime sees the new values.
     */
    public void setStartTime(String hour, String minute, String amPm) {
        this.startTime.setHour(hour);
        this.startTime.setMinute(minute);
        this.startTime.setAmPm(amPm);
    }

    public ScheduledTimeBean getEndTime() {
        return endTime;
    }

    public void setEndTime(String hour, String minute, String amPm) {
        this.endTime.setHour(hour);
        this.endTime.setMinute(minute);
        this.endTime.setAmPm(amPm);
    }

    public void setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setInterval(OptionBean interval) {
        this.interval = interval;
    }

    /**
     * Start, end and duration are set together as strings; nothing here checks that the duration
     * matches the two times.
     */
    public void setLastRunDetails(String lastRunStartTime, String lastRunEndTime, String lastRunDuration) {
        this.lastRunStartTime = lastRunStartTime;
        this.lastRunEndTime = lastRunEndTime;
        this.lastRunDuration = lastRunDuration;
    }

    public void setNextRunDetails(String nextRunTime, String upcomingRunTime) {
        this.nextRunTime = nextRunTime;
        this.upcomingRunTime = upcomingRunTime;
    }

    /**
     * isScheduled and isRunning are separate flags, and this method is the only place that sets
     * them.
     */
    public void setJobStatus(boolean isScheduled, boolean isRunning) {
        this.isScheduled = isScheduled;
        this.isRunning = isRunning;
    }

    /**
     * spaceProcessedCount and spaceCount give progress, for example 3 of 10 spaces. Both are
     * stored as given, with no check on range or order.
     */
    public void setStatus(String status, int spaceProcessedCount, int spaceCount) {
        this.status = status;
        this.spaceProcessedCount = spaceProcessedCount;
        this.spaceCount = spaceCount;
    }

    public void setIsEvaluationLicense(boolean isEvaluationLicense) {
        this.isEvaluationLicense = isEvaluationLicense;
    }

    public void setIsEvaluationMessage(boolean isEvaluationMessage) {
        this.isEvaluationMessage = isEvaluationMessage;
    }

    @Override
    public String toString() {
        return "ScheduledJobBean {" +
                "scheduledTime='" + scheduledTime + '\'' +
                ", interval='" + interval + '\'' +
                ", lastRunStartTime='" + lastRunStartTime + '\'' +
                ", lastRunEndTime='" + lastRunEndTime + '\'' +
                ", lastRunDuration='" + lastRunDuration + '\'' +
                ", nextRunTime='" + nextRunTime + '\'' +
                ", upcomingRunTime='" + upcomingRunTime + '\'' +
                ", status='" + status + '\'' +
                ", spaceProcessedCount=" + spaceProcessedCount +
                ", spaceCount=" + spaceCount +
                ", isScheduled=" + isScheduled +
                ", isRunning=" + isRunning +
                ", isEvaluationLicense=" + isEvaluationLicense +
                ", isEvaluationMessage=" + isEvaluationMessage +
            '}';
    }

}
