package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * One virus scanning node: how many queued attachments it takes per run (bucket), what it held
 * after the last assignment run, whether its scanning is paused, and the comma-separated ids of
 * the VirusScanError rows recorded on it ("12,15,40"). A non-clustered instance has one row with
 * a null node id.
 */
public interface AssignedNode extends Entity {

    String getNodeId();

    int getBucketSize();

    void setBucketSize(int bucketSize);

    int getLastQueueCount();

    void setLastQueueCount(int lastQueueCount);

    boolean getIsPaused();

    void setIsPaused(boolean isPaused);

    String getErrorIds();

    void setErrorIds(String errorIds);
}
