package com.cyririx.confluence.plugins.rest.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The alert colour of a space's usage: orange from the threshold, red from the full quota. */
class SpaceQuotaBeanTest {

    private static String colour(long allocated, long used, int threshold) {
        SpaceQuotaBean bean = new SpaceQuotaBean("DS", "Demonstration Space");
        bean.setQuotaUsage(allocated, used, threshold);
        return bean.getQuotaUsageColour();
    }

    @Test
    void colourChangesAtTheThresholdAndAtTheQuota() {
        assertEquals("green", colour(1000, 799, 80));
        assertEquals("orange", colour(1000, 800, 80));
        assertEquals("orange", colour(10000, 7995, 80)); // 79.95 % rounds to 80.0
        assertEquals("red", colour(1000, 1000, 80));
        // a threshold of 0 turns the warning off, not the error
        assertEquals("green", colour(1000, 999, 0));
        assertEquals("red", colour(1000, 1000, 0));
        // no allocation: no percentage, no alert
        assertEquals("green", colour(0, 10, 80));
    }
}
