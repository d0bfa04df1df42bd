package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A space's attachment storage: bytes used (-1 until calculated), bytes allocated (-1 uses the
 * default quota, 0 is unlimited), the attachment counts (latest versions, all versions), when
 * they were last counted (millis), and where the space stands in the quota calculation.
 */
public interface SpaceInfo extends Entity {

    String getSpaceKey();

    long getStorageUsed();

    void setStorageUsed(long storageUsed);

    long getStorageAllocated();

    void setStorageAllocated(long storageAllocated);

    long getCurrentVersionsCount();

    void setCurrentVersionsCount(long currentVersionsCount);

    long getAllVersionsCount();

    void setAllVersionsCount(long allVersionsCount);

    long getLastUpdated();

    void setLastUpdated(long lastUpdated);

    String getStatus();

    void setStatus(String status);
}
