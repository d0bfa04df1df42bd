// Stand-in for Confluence's ClusterNodeInformation: only the members the plugins call.
package com.atlassian.confluence.cluster;

public interface ClusterNodeInformation {

    String getAnonymizedNodeIdentifier();
}
