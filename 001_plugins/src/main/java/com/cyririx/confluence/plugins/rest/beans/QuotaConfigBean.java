/*
 * Carries quota settings between REST clients and the plugin. These are a global check flag, the
 * space quota size and unit, an optional personal quota, a recalculation interval and the
 * ScheduledJobBean that describes the recalculation job. The five-argument constructor fills the
 * core settings at once, while setPersonalQuota and the individual setters add the rest
 * afterwards.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class QuotaConfigBean implements Serializable {

    /**
     * Boxed, so an instance made with the no-argument constructor reports null here rather than
     * false.
     */
    @XmlElement
    private Boolean isQuotaCheckEnabled;

    /**
     * Only the five-argument constructor sets this; it has no setter.
     */
    @XmlElement
    private boolean isQuotaUnlimited;

    @XmlElement
    private String quotaCheck;

    @XmlElement
    private String quotaAllocated;

    @XmlElement
    private String quotaUnit;

    @XmlElement
    private boolean isPersonalQuotaUnlimited;

    @XmlElement
    private String personalQuotaAllocated;

    @XmlElement
    private String personalQuotaUnit;

    @XmlElement
    private String quotaRecalculationInterval;

    @XmlElement
    private ScheduledJobBean scheduledJob;

    /**
     * Defaults the unit to MB and leaves every other field null or false, for instances filled by
     * setters afterwards.
     */
    public QuotaConfigBean() {
        this.quotaUnit = "MB";
    }

    /**
     * The personal quota fields, quotaCheck and the recalculation interval are not set here and
     * stay null.
     */
    public QuotaConfigBean(
            boolean isQuotaCheckEnabled,
            boolean isQuotaUnlimited,
            String quotaAllocated,
            String quotaUnit,
            ScheduledJobBean scheduledJob
        ) {
        this.isQuotaCheckEnabled = isQuotaCheckEnabled;
        this.isQuotaUnlimited = isQuotaUnlimited;
        this.quotaAllocated = quotaAllocated;
        this.quotaUnit = quotaUnit;
        this.scheduledJob = scheduledJob;
    }

    /**
     * Sets the three personal quota values in one call, so the unlimited flag, size and unit are
     * updated together. The personal unlimited flag has no other setter.
     */
    public void setPersonalQuota(
        boolean isPersonalQuotaUnlimited,
        String personalQuotaAllocated,
        String personalQuotaUnit
    ) {
        this.isPersonalQuotaUnlimited = isPersonalQuotaUnlimited;
        this.personalQuotaAllocated = personalQuotaAllocated;
        this.personalQuotaUnit = personalQuotaUnit;
    }

    public String getQuotaCheck() {
        return quotaCheck;
    }

    public void setQuotaCheck(String quotaCheck) {
        this.quotaCheck = quotaCheck;
    }

    public String getQuotaAllocated() {
        return quotaAllocated;
    }

    public void setQuotaAllocated(String quotaAllocated) {
        this.quotaAllocated = quotaAllocated;
    }

    public String getQuotaUnit() {
        return quotaUnit;
    }

    public void setQuotaUnit(String quotaUnit) {
        this.quotaUnit = quotaUnit;
    }

    public String getPersonalQuotaAllocated() {
        return personalQuotaAllocated;
    }

    public void setPersonalQuotaAllocated(String personalQuotaAllocated) {
        this.personalQuotaAllocated = personalQuotaAllocated;
    }

    public String getPersonalQuotaUnit() {
        return personalQuotaUnit;
    }

    public void setPersonalQuotaUnit(String personalQuotaUnit) {
        this.personalQuotaUnit = personalQuotaUnit;
    }

    public ScheduledJobBean getScheduledJob() {
        return scheduledJob;
    }

    public void setScheduledJob(ScheduledJobBean scheduledJob) {
        this.scheduledJob = scheduledJob;
    }

    public String getQuotaRecalculationInterval() {
        return quotaRecalculationInterval;
    }

    public void setQuotaRecalculationInterval(String quotaRecalculationInterval) {
        this.quotaRecalculationInterval = quotaRecalculationInterval;
    }

    @Override
    public String toString() {
        // Prints only the check flag and the space quota's unlimited flag, size and unit.
        return "QuotaConfigBean {" +
                "isQuotaCheckEnabled=" + isQuotaCheckEnabled +
                ", isQuotaUnlimited=" + isQuotaUnlimited +
                ", quotaAllocated='" + quotaAllocated + '\'' +
                ", quotaUnit='" + quotaUnit + '\'' +
            '}';
    }

}
