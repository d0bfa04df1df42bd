/*
 * Describes one space's quota for REST output. It holds the space key and name, the allocated,
 * used and available amounts as preformatted text with their unit, a usage percentage with a
 * display colour, attachment version counts and the update schedule. setQuota stores values as
 * given, while setQuotaUsage derives the percentage and colour from raw byte counts. The two take
 * separate inputs, so the text amounts and the percentage are not tied together here.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class SpaceQuotaBean implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.SpaceQuotaBean");

    @XmlElement
    private final String spaceKey;

    @XmlElement
    private final String spaceName;

    @XmlElement
    private String quotaUnit;

    @XmlElement
    private String quotaAllocated;

    @XmlElement
    private String quotaUsed;

    @XmlElement
    private String quotaAvailable;

    @XmlElement
    private String quotaUsage;

    /**
     * Starts as green in the constructor; setQuotaUsage can change it to orange or red.
     */
    @XmlElement
    private String quotaUsageColour;

    @XmlElement
    private boolean isQuotaDefault;

    @XmlElement
    private boolean isQuotaUnlimited;

    @XmlElement
    private boolean isQuotaUsageEmpty;

    @XmlElement
    private int allVersionsCount;

    @XmlElement
    private int currentVersionsCount;

    @XmlElement
    private String lastUpdateTime;

    @XmlElement
    private String nextUpdateTime;

    @XmlElement
    private boolean isAddedToQueue;

    public SpaceQuotaBean(String spaceKey, String spaceName) {
        this.spaceKey = spaceKey;
        this.spaceName = spaceName;
        this.quotaUsageColour = "green";
    }

    public String getQuotaAllocated() {
        return this.quotaAllocated;
    }

    public String getQuotaUsed() {
        return this.quotaUsed;
    }

    public String getQuotaAvailable() {
        return this.quotaAvailable;
    }

    /**
     * Stores already formatted amounts as given; no arithmetic or check links used, available and
     * allocated here.
     */
    public void setQuota(
        String quotaUnit,
        String quotaAllocated,
        String quotaUsed,
        String quotaAvailable,
        boolean isQuotaDefault,
        boolean isQuotaUnlimited,
        boolean isQuotaUsageEmpty
    ) {
            this.quotaUnit = quotaUnit;
            this.quotaAllocated = quotaAllocated;
            this.quotaUsed = quotaUsed;
            this.quotaAvailable = quotaAvailable;
            this.isQuotaDefault = isQuotaDefault;
            this.isQuotaUnlimited = isQuotaUnlimited;
            this.isQuotaUsageEmpty = isQuotaUsageEmpty;
    }

    /**
     * Computes used * 100 / allocated, rounded half up to one decimal place, then picks the
     * colour. At 100% or more the colour is red. Otherwise, with a positive warningThreshold, a
     * percentage at or above the threshold is orange, and below both the colour is left unchanged.
     * For example, 850 of 1000 bytes with threshold 80 gives 85.0 and orange, 1000 of 1000 gives
     * 100.0 and red, and 200 of 300 gives 66.7.
     */
    public void setQuotaUsage(long bytesAllocated, long bytesUsed, int warningThreshold) {
        logger.debug("Calculating quota usage");
        BigDecimal hundred = BigDecimal.valueOf(100L);
        // If the division throws, quotaUsage and the colour keep their previous values, which are
        // null and green on a new bean.
        try {
            logger.debug("Bytes allocated [" + bytesAllocated + "]");
            logger.debug("Bytes used [" + bytesUsed + "]");
            // Multiplying before dividing keeps precision: 1 used of 3 allocated gives 100 / 3 =
            // 33.3, whereas dividing first at one decimal would give 0.3 * 100 = 30.0.
            BigDecimal usagePercent = new BigDecimal(bytesUsed)
                    .multiply(hundred)
                    .divide(new BigDecimal(bytesAllocated), 1, RoundingMode.HALF_UP);
            // Stored as text with one decimal place, for example 85.0.
            this.quotaUsage = usagePercent.toPlainString();
            logger.debug("Quota usage (%) [" + this.quotaUsage + "]");
            if (usagePercent.compareTo(hundred) >= 0) {
                this.quotaUsageColour = "red";
            } else if (warningThreshold > 0 && usagePercent.compareTo(BigDecimal.valueOf(warningThreshold)) >= 0) {
                this.quotaUsageColour = "orange";
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // a zero allocation makes the division fail
            logger.debug("Error calculating percentage", e);
        }
    }

    public String getQuotaUsageColour() {
        return quotaUsageColour;
    }

    public boolean getIsQuotaDefault() {
        return isQuotaDefault;
    }

    public boolean getIsQuotaUnlimited() {
        return isQuotaUnlimited;
    }

    public boolean getIsQuotaUsageEmpty() {
        return isQuotaUsageEmpty;
    }

    /**
     * Counts of all attachment versions and of current versions, stored as given.
     */
    public void setAttachmentsCount(int allVersionsCount, int currentVersionsCount) {
        this.allVersionsCount = allVersionsCount;
        this.currentVersionsCount = currentVersionsCount;
    }

    public void setSchedule(String lastUpdateTime, String nextUpdateTime, boolean isAddedToQueue) {
        this.lastUpdateTime = lastUpdateTime;
        this.nextUpdateTime = nextUpdateTime;
        this.isAddedToQueue = isAddedToQueue;
    }

    @Override
    public String toString() {
        return "SpaceQuotaBean {" +
                "spaceKey='" + spaceKey + '\'' +
                ", spaceName='" + spaceName + '\'' +
                ", quotaUnit='" + quotaUnit + '\'' +
                ", quotaAllocated='" + quotaAllocated + '\'' +
                ", quotaUsed='" + quotaUsed + '\'' +
                ", quotaAvailable='" + quotaAvailable + '\'' +
                ", quotaUsage='" + quotaUsage + '\'' +
                ", quotaUsageColour='" + quotaUsageColour + '\'' +
                ", isQuotaDefault=" + isQuotaDefault +
                ", isQuotaUnlimited=" + isQuotaUnlimited +
                ", allVersionsCount=" + allVersionsCount +
                ", currentVersionsCount=" + currentVersionsCount +
                ", lastUpdateTime=" + lastUpdateTime +
                ", nextUpdateTime=" + nextUpdateTime +
                ", isAddedToQueue=" + isAddedToQueue +
            '}';
    }

}
