// Stands in for Confluence's cluster manager: the stand-in is one node, not clustered.
package standin.host.services;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;

import java.util.Collection;
import java.util.List;

public class SingleNodeClusterManager implements ClusterManager {

    private final ClusterNodeInformation thisNode;

    public SingleNodeClusterManager(String nodeId) {
        this.thisNode = () -> nodeId;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return thisNode;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.of(thisNode);
    }
}
