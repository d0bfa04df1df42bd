// Stands in for Confluence's cluster manager: the stand-in is one node, not clustered, or one node
// of a cluster given by name (this node first); no process runs for the other nodes.
package standin.host.services;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;

import java.util.Collection;
import java.util.List;

public class NamedNodesClusterManager implements ClusterManager {

    private final List<ClusterNodeInformation> nodes;
    private final boolean clustered;

    /**
     * @param nodeId this node's id when not clustered
     * @param clusterNodes the cluster's node ids, this node first; empty when not clustered
     */
    public NamedNodesClusterManager(String nodeId, List<String> clusterNodes) {
        this.clustered = !clusterNodes.isEmpty();
        this.nodes = (clustered ? clusterNodes : List.of(nodeId)).stream()
                .map(id -> (ClusterNodeInformation) () -> id).toList();
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return nodes.getFirst();
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return nodes;
    }
}
