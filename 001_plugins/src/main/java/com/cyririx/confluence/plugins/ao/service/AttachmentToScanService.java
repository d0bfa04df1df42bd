package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The queue of attachment versions waiting for a virus scan or missing file check. An entry's
 * node id is null while it sits in the shared queue and names a cluster node once the assignment
 * job has given it to one. Queue reads return the oldest entries first.
 */
@Component
public class AttachmentToScanService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.AttachmentToScanService");

  /** Entries handed out per read, so one scanning or assignment run stays bounded. */
  private static final int BATCH_SIZE = 100;

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public AttachmentToScanService(@ComponentImport ActiveObjects activeObjects,
                                 @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Queues the version in the shared queue. Returns the new entry, or null when it could not be
   * created (the error is logged).
   */
  public AttachmentToScan addAttachmentToScan(long attachmentId, int version, Date creationDate, long attachedToId) {
    try {
      AttachmentToScan attachmentToScan = transactionTemplate.execute(() -> activeObjects.create(AttachmentToScan.class,
          new DBParam("ATTACHMENT_ID", attachmentId),
          new DBParam("VERSION", version),
          new DBParam("CREATION_DATE", creationDate),
          new DBParam("ATTACHED_TO_ID", attachedToId)));
      logger.debug("Created AttachmentToScan id [" + attachmentToScan.getID() + "] for attachment id ["
          + attachmentId + "] version [" + version + "]");
      return attachmentToScan;
    } catch (Exception e) {
      logger.error("Exception creating AttachmentToScan", e);
      return null;
    }
  }

  /** One page of the whole queue, oldest first. */
  public List<AttachmentToScan> getAttachmentsToScan(int startIndex, int pageSize) {
    return transactionTemplate.execute(() -> Arrays.asList(activeObjects.find(AttachmentToScan.class,
        Query.select().order("ID ASC").offset(startIndex).limit(pageSize))));
  }

  public int getAttachmentToScanCount() {
    return transactionTemplate.execute(() -> activeObjects.count(AttachmentToScan.class));
  }

  public void deleteAttachmentToScan(@NotNull AttachmentToScan attachmentToScan) {
    logger.debug("Deleting AttachmentToScan id [" + attachmentToScan.getID() + "]");
    transactionTemplate.execute(() -> {
      activeObjects.delete(attachmentToScan);
      return null;
    });
  }

  public void deleteAll() {
    int result = transactionTemplate.execute(() -> activeObjects.deleteWithSQL(AttachmentToScan.class, "ID > 0"));
    logger.debug("Deleted [" + result + "] AttachmentToScan");
  }

  /** The next batch of entries still assigned to one of the given nodes. */
  public List<AttachmentToScan> getAttachmentsToReassign(@NotNull List<String> inactiveNodeIds) {
    String placeholders = inactiveNodeIds.stream().map(id -> "?").collect(Collectors.joining(", "));
    return transactionTemplate.execute(() -> Arrays.asList(activeObjects.find(AttachmentToScan.class,
        Query.select().where("NODE_ID IN (" + placeholders + ")", inactiveNodeIds.toArray())
            .order("ID ASC").limit(BATCH_SIZE))));
  }

  /** The next batch of entries in the shared queue. */
  public List<AttachmentToScan> getAttachmentsToAssign() {
    return Arrays.asList(getAttachmentToScan());
  }

  public void assignToNode(@NotNull AttachmentToScan attachmentToScan, String nodeId) {
    transactionTemplate.execute(() -> {
      attachmentToScan.setNodeId(nodeId);
      attachmentToScan.save();
      return null;
    });
  }

  /** The next batch of the shared queue (entries not assigned to a node). */
  public AttachmentToScan[] getAttachmentToScan() {
    return transactionTemplate.execute(() -> activeObjects.find(AttachmentToScan.class,
        Query.select().where("NODE_ID IS NULL").order("ID ASC").limit(BATCH_SIZE)));
  }

  /** The next batch of the entries assigned to the node. */
  public AttachmentToScan[] getAttachmentToScanForNode(String nodeId) {
    return transactionTemplate.execute(() -> activeObjects.find(AttachmentToScan.class,
        Query.select().where("NODE_ID = ?", nodeId).order("ID ASC").limit(BATCH_SIZE)));
  }

  /** Number of entries assigned to the node. */
  public int getAttachmentToScanCountForNode(String nodeId) {
    return transactionTemplate.execute(() -> activeObjects.count(AttachmentToScan.class,
        Query.select().where("NODE_ID = ?", nodeId)));
  }
}
