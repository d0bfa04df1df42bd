// Stand-in for Confluence's ClusterManager: only the members the plugins call.
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {

    boolean isClustered();

    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
