package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.AssignedNode;
import com.cyririx.confluence.plugins.ao.entity.VirusScanError;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps one AssignedNode per virus scanning node: its bucket (how many queued attachments the
 * assignment job gives it per run), the errors recorded on it and whether its scanning is paused.
 * A null node id is the single node of a non-clustered instance.
 */
@Component
public class AssignedNodeService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.AssignedNodeService");

  /** Bucket of a new node; buckets never shrink below it. */
  private static final int DEFAULT_BUCKET_SIZE = 10;

  private static final int MAX_BUCKET_SIZE = 1000;

  /** Scanning pauses on a node after this many errors/infections within PAUSE_WINDOW_MILLIS. */
  private static final int PAUSE_ERROR_COUNT = 5;

  private static final long PAUSE_WINDOW_MILLIS = 30 * 60 * 1000L;

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public AssignedNodeService(@ComponentImport ActiveObjects activeObjects,
                             @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  public List<AssignedNode> getAllAssignedNodes() {
    return transactionTemplate.execute(() ->
        Arrays.asList(activeObjects.find(AssignedNode.class, Query.select().order("ID ASC"))));
  }

  /** The node's row, or null when it has none. */
  private AssignedNode findAssignedNode(String nodeId) {
    Query query = nodeId == null
        ? Query.select().where("NODE_ID IS NULL")
        : Query.select().where("NODE_ID = ?", nodeId);
    AssignedNode[] nodes = transactionTemplate.execute(() -> activeObjects.find(AssignedNode.class, query));
    return nodes.length > 0 ? nodes[0] : null;
  }

  /**
   * The node's row, created with the default bucket when the node has none yet. Null only when
   * the row cannot be created (the error is logged).
   */
  public AssignedNode getAssignedNode(String nodeId) {
    AssignedNode node = findAssignedNode(nodeId);
    if (node == null) {
      try {
        node = transactionTemplate.execute(() -> activeObjects.create(AssignedNode.class,
            new DBParam("NODE_ID", nodeId),
            new DBParam("BUCKET_SIZE", DEFAULT_BUCKET_SIZE),
            new DBParam("LAST_QUEUE_COUNT", 0),
            new DBParam("IS_PAUSED", false),
            new DBParam("ERROR_IDS", "")));
        logger.debug("Created AssignedNode id [" + node.getID() + "] for node id [" + nodeId + "]");
      } catch (Exception e) {
        logger.error("Exception creating AssignedNode for node id [" + nodeId + "]", e);
      }
    }
    return node;
  }

  /** Every node emptied a full bucket since the last run: each bucket doubles, up to the maximum. */
  public void adjustForEmptyQueues(List<AssignedNode> nodes) {
    for (AssignedNode node : nodes) {
      setBucketSize(node, Math.min(MAX_BUCKET_SIZE, node.getBucketSize() * 2));
    }
  }

  /** Every node still holds more than 10: each bucket halves, down to the default. */
  public void adjustForBusyQueues(List<AssignedNode> nodes) {
    for (AssignedNode node : nodes) {
      setBucketSize(node, Math.max(DEFAULT_BUCKET_SIZE, node.getBucketSize() / 2));
    }
  }

  private void setBucketSize(AssignedNode node, int bucketSize) {
    logger.debug("Node id [" + node.getNodeId() + "] bucket size [" + node.getBucketSize() + "] -> [" + bucketSize + "]");
    transactionTemplate.execute(() -> {
      node.setBucketSize(bucketSize);
      node.save();
      return null;
    });
  }

  public void updateLastQueueCount(int id, int count) {
    transactionTemplate.execute(() -> {
      AssignedNode node = activeObjects.get(AssignedNode.class, id);
      if (node != null) {
        node.setLastQueueCount(count);
        node.save();
      }
      return null;
    });
  }

  public boolean isPaused(String nodeId) {
    AssignedNode node = findAssignedNode(nodeId);
    return node != null && node.getIsPaused();
  }

  /**
   * Records the error on the node (a null id, from a failed insert, is not recorded) and pauses
   * the node once PAUSE_ERROR_COUNT of its recorded errors ran within the last 30 minutes.
   * Returns true only when this error paused the node, so the paused mail goes out once.
   */
  public boolean registerScanError(String nodeId, Integer errorId) {
    AssignedNode node = getAssignedNode(nodeId);
    if (node == null) {
      return false;
    }
    List<Integer> errorIds = new ArrayList<>(toIds(node.getErrorIds()));
    if (errorId != null) {
      errorIds.add(errorId);
    }
    boolean pause = !node.getIsPaused() && countRecentErrors(errorIds) >= PAUSE_ERROR_COUNT;
    logger.debug("Node id [" + nodeId + "] error ids " + errorIds + " pause? [" + pause + "]");
    String joined = errorIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    transactionTemplate.execute(() -> {
      node.setErrorIds(joined);
      if (pause) {
        node.setIsPaused(true);
      }
      node.save();
      return null;
    });
    return pause;
  }

  private int countRecentErrors(List<Integer> errorIds) {
    if (errorIds.isEmpty()) {
      return 0;
    }
    String placeholders = errorIds.stream().map(id -> "?").collect(Collectors.joining(", "));
    List<Object> params = new ArrayList<>(errorIds);
    params.add(new Date(System.currentTimeMillis() - PAUSE_WINDOW_MILLIS));
    return transactionTemplate.execute(() -> activeObjects.count(VirusScanError.class,
        Query.select().where("ID IN (" + placeholders + ") AND EXEC_DATE >= ?", params.toArray())));
  }

  public boolean hasPausedNodes() {
    return transactionTemplate.execute(() ->
        activeObjects.count(AssignedNode.class, Query.select().where("IS_PAUSED = ?", true))) > 0;
  }

  /** The ids of the VirusScanError rows recorded on the node; empty when it has none. */
  public List<Integer> findErrorsByNodeId(String nodeId) {
    AssignedNode node = findAssignedNode(nodeId);
    return node == null ? Collections.emptyList() : toIds(node.getErrorIds());
  }

  private static List<Integer> toIds(String errorIds) {
    if (errorIds == null || errorIds.isEmpty()) {
      return Collections.emptyList();
    }
    return Arrays.stream(errorIds.split(",")).map(String::trim).filter(s -> !s.isEmpty())
        .map(Integer::valueOf).collect(Collectors.toList());
  }

  /** Forgets the node's errors and resumes its scanning. */
  public void clearErrors(String nodeId) {
    AssignedNode node = findAssignedNode(nodeId);
    if (node != null) {
      transactionTemplate.execute(() -> {
        node.setErrorIds("");
        node.setIsPaused(false);
        node.save();
        return null;
      });
    }
  }

  /** True when any node has recorded errors. */
  public boolean hasAssignedNodeErrors() {
    return transactionTemplate.execute(() ->
        activeObjects.count(AssignedNode.class, Query.select().where("ERROR_IDS <> ?", ""))) > 0;
  }
}
