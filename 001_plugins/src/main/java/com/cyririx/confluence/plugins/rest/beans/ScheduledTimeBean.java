package com.cyririx.confluence.plugins.rest.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A time of day as the schedule forms send it: hour ("1" to "12", or "0" for no end time), minute
 * and "AM"/"PM", all kept as the strings received. Read from request bodies, so it has a no-arg
 * constructor and setters.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledTimeBean implements Serializable {

    @XmlElement
    private String hour;

    @XmlElement
    private String minute;

    @XmlElement
    private String amPm;

    public ScheduledTimeBean() {
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getAmPm() {
        return amPm;
    }

    public void setAmPm(String amPm) {
        this.amPm = amPm;
    }

    @Override
    public String toString() {
        return "ScheduledTimeBean {" +
                "hour='" + hour + '\'' +
                ", minute='" + minute + '\'' +
                ", amPm='" + amPm + '\'' +
            '}';
    }

}
