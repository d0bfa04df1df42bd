// Stand-in for Confluence's ClusterLockService: only the members the plugins call.
package com.atlassian.beehive;

public interface ClusterLockService {

    /** The lock of that name; the same name always gives the same lock. */
    ClusterLock getLockForName(String lockName);
}
