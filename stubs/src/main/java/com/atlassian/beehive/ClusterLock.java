// Stand-in for Confluence's ClusterLock: only the members the plugins call (tryLock and unlock,
// from Lock).
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
