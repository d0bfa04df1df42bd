// Stands in for Confluence's cluster lock service: with one node, a cluster lock is a named
// ReentrantLock of this process.
package standin.host.services;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LocalClusterLockService implements ClusterLockService {

    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new NamedLock());
    }

    private static final class NamedLock extends ReentrantLock implements ClusterLock {
    }
}
