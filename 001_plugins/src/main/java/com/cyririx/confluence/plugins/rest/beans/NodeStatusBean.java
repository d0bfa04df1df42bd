/*
 * Reports one node's id, status text, error count and paused flag as an immutable REST payload.
 * Every field is final and set by one of the two constructors.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class NodeStatusBean implements Serializable {

    @XmlElement
    private final String nodeId;

    @XmlElement
    private final String nodeStatus;

    @XmlElement
    private final int errorCount;

    @XmlElement
    private final boolean isPaused;

    public NodeStatusBean(
            String nodeId,
            String nodeStatus,
            int errorCount,
            boolean isPaused
        ) {
        this.nodeId = nodeId;
        this.nodeStatus = nodeStatus;
        this.errorCount = errorCount;
        this.isPaused = isPaused;
    }

    /**
     * Builds an empty instance with a null id and status, zero errors and not paused, for use
     * where a no-argument constructor is required.
     */
    public NodeStatusBean() {
        this.nodeId = null;
        this.nodeStatus = null;
        this.errorCount = 0;
        this.isPaused = false;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

}
