package com.cyririx.confluence.plugins.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * An attachment version waiting for its scan. The node id is null while the entry is in the
 * shared queue, and names the cluster node once it has been assigned to one.
 */
public interface AttachmentToScan extends Entity {

    long getAttachmentId();

    int getVersion();

    Date getCreationDate();

    long getAttachedToId();

    String getNodeId();

    void setNodeId(String nodeId);
}
