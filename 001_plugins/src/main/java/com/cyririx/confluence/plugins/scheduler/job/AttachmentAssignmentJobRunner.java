/*
 * Assigns pending attachment scan entries to cluster nodes on a schedule, so that only one node
 * does the assigning at a time. runJob first claims the run through acquireJobLock, which holds a
 * cluster lock just long enough to check and set a running flag and owner node id in the config.
 * It then builds one bean per active node, hands entries held by departed or paused nodes to other
 * nodes, and then hands out new entries batch by batch, until no entries remain or every node bean
 * is full. Finally it stores each node's resulting queue count, and its finally block clears the
 * running flag and owner id so a later run can claim the job.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.entity.AssignedNode;
import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachmentAssignmentJobRunner implements JobRunner {
    /**
     * The logger category is a fixed string, not this class's package, so log settings must target
     * this exact name.
     */
    private static final Logger logger =
            LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.AttachmentAssignmentJobRunner");
    /**
     * Every node contends for this one lock name, but the lock is held only while acquireJobLock
     * checks and sets the config flag, not for the whole job.
     */
    private static final String lockName =
            "com.akeles.plugins.acc.scheduler.job.AttachmentAssignmentJobRunner.lock";
    /**
     * The key and id both come from the class name, so moving or renaming the class changes them.
     */
    public static final JobRunnerKey jobRunnerKey =
            JobRunnerKey.of(AttachmentAssignmentJobRunner.class.getName());

    public static final JobId jobId =
            JobId.of(AttachmentAssignmentJobRunner.class.getName());

    public static final long oneMinuteMillis = 60L * 1000; // 60 sec
    private final AssignedNodeService assignedNodeService;
    private final AttachmentCheckerConfig config;
    private final AttachmentToScanService attachmentToScanService;
    private final ClusterLockService clusterLockService;
    private final ClusterManager clusterManager;

    @Inject
    public AttachmentAssignmentJobRunner(AssignedNodeService assignedNodeService,
                                         AttachmentCheckerConfig config,
                                         AttachmentToScanService attachmentToScanService,
                                         @ComponentImport ClusterLockService clusterLockService,
                                         @ComponentImport ClusterManager clusterManager) {
        this.assignedNodeService = assignedNodeService;
        this.config = config;
        this.attachmentToScanService = attachmentToScanService;
        this.clusterLockService = clusterLockService;
        this.clusterManager = clusterManager;
    }

    @Override
    public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
        logger.debug("Running scheduled job: AttachmentAssignmentJobRunner");

        if (acquireJobLock()) {
            try {
                // Nodes are compared by anonymized identifier, so the node ids stored on
                // AssignedNode records must use the same identifier to be seen as active.
                List<String> activeNodeIds = clusterManager.getAllNodesInformation().stream()
                        .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                        .collect(Collectors.toList());
                logger.debug("Active nodes count [" + activeNodeIds.size() + "]");

                // Nodes that have an assignment record but are absent from the cluster, for
                // example records A, B, C while only A and B are running, give [C].
                List<String> inactiveNodeIds = assignedNodeService.getAllAssignedNodes().stream()
                        .map(AssignedNode::getNodeId)
                        .filter(nodeId -> !activeNodeIds.contains(nodeId))
                        .collect(Collectors.toList());
                logger.debug("Inactive nodes count [" + inactiveNodeIds.size() + "]");

                // The filter's side effect runs during collect, so paused nodes are added to
                // inactiveNodeIds before the reassignment step. Their entries are then reassigned,
                // and they take no new ones.
                List<AssignedNodeBean> nodeBeans = buildNodeBeans(activeNodeIds).stream()
                        .filter(bean -> {
                            if (bean.paused) {
                                logger.debug("Virus scanning paused in node ID [" + bean.nodeId + "]");
                                inactiveNodeIds.add(bean.nodeId);
                            }
                            return !bean.paused;
                        })
                        .collect(Collectors.toList());

                // allMatch on an empty list is true, so with no usable node beans neither
                // assignment loop runs.
                boolean isAllQueueFull = nodeBeans.stream().allMatch(bean -> bean.queueFull);
                logger.debug("Is all queue full now? [" + isAllQueueFull + "]");

                if (!inactiveNodeIds.isEmpty()) {
                    List<AttachmentToScan> attachmentsToReassign =
                            attachmentToScanService.getAttachmentsToReassign(inactiveNodeIds);
                    logger.debug("Has attachments to reassign? [" + (!attachmentsToReassign.isEmpty()) + "]");

                    // Each pass fetches a fresh batch from the service. The loop ends when a fetch
                    // returns nothing or every bean has been marked full.
                    while (!attachmentsToReassign.isEmpty() && !isAllQueueFull) {
                        logger.debug("Retrieved [" + attachmentsToReassign.size() + "] attachments to reassign");
                        assignAttachments(nodeBeans, attachmentsToReassign);
                        attachmentsToReassign = attachmentToScanService.getAttachmentsToReassign(inactiveNodeIds);
                        isAllQueueFull = nodeBeans.stream().allMatch(bean -> bean.queueFull);
                    }
                }

                // Reassignment runs first, so entries stranded on inactive nodes get the free
                // queue space before new entries do. Both loops share the same beans and counts.
                List<AttachmentToScan> attachmentsToScan = attachmentToScanService.getAttachmentsToAssign();
                logger.debug("Has attachments to assign? [" + (!attachmentsToScan.isEmpty()) + "]");

                while (!attachmentsToScan.isEmpty() && !isAllQueueFull) {
                    logger.debug("Retrieved [" + attachmentsToScan.size() + "] attachments to assign");
                    assignAttachments(nodeBeans, attachmentsToScan);
                    attachmentsToScan = attachmentToScanService.getAttachmentsToAssign();
                    isAllQueueFull = nodeBeans.stream().allMatch(bean -> bean.queueFull);
                }

                for (AssignedNodeBean bean : nodeBeans) {
                    // The stored value is the queue size this run leaves behind, for example 3
                    // queued plus 7 assigned gives 10. The next run's buildNodeBeans compares it
                    // with the bucket size.
                    assignedNodeService.updateLastQueueCount(bean.id, (bean.currentQueueCount + bean.assignedCount));
                }
            } finally {
                // Make sure no instance hold the locks by saving the state here
                // even if the job fails
                config.setIsAttachmentAssignmentJobRunning(false);
                // With the running flag false, the next acquireJobLock claims the job whatever
                // node id is stored.
                config.setAttachmentAssignmentJobNodeId("");
            }
        }

        logger.debug("End of scheduled job: AttachmentAssignmentJobRunner");
        return JobRunnerResponse.success();
    }

    @NotNull
    private List<AssignedNodeBean> buildNodeBeans(@NotNull List<String> activeNodeIds) {
        List<AssignedNode> updatedNodes = new ArrayList<>();
        List<AssignedNodeBean> nodeBeans = new ArrayList<>();

        // All three flags start true and are cleared by any node that breaks them, so with no
        // nodes both adjustment conditions hold.
        boolean isAllQueueFullAtLastSchedule = true;
        boolean isAllQueueEmpty = true;
        boolean isAllQueueGreaterThanTen = true;

        for (String nodeId : activeNodeIds) {
            AssignedNode assignedNode = assignedNodeService.getAssignedNode(nodeId);
            if (assignedNode == null) {
                logger.debug("AssignedNode is null for node id [" + nodeId + "]");
                continue;
            }

            int bucketSize = assignedNode.getBucketSize();
            int lastQueueCount = assignedNode.getLastQueueCount();
            int currentQueueCount = attachmentToScanService.getAttachmentToScanCountForNode(nodeId);

            nodeBeans.add(new AssignedNodeBean(assignedNode, currentQueueCount, assignedNode.getIsPaused()));
            updatedNodes.add(assignedNode);

            logger.debug("Node id [" + nodeId + "]");
            logger.debug("Bucket size [" + bucketSize + "]");
            logger.debug("Last queue count [" + lastQueueCount + "]");
            logger.debug("Current queue count [" + currentQueueCount + "]");

            if (lastQueueCount < bucketSize) {
                isAllQueueFullAtLastSchedule = false;
            }

            if (currentQueueCount > 0) {
                isAllQueueEmpty = false;
            }

            // A node with exactly 10 queued entries clears the flag and blocks the busy
            // adjustment.
            if (currentQueueCount <= 10) {
                isAllQueueGreaterThanTen = false;
            }
        }
        logger.debug("Is all queue full previously? [" + isAllQueueFullAtLastSchedule + "]");
        logger.debug("Is all queue empty now? [" + isAllQueueEmpty + "]");
        logger.debug("Is all queue > 10 now? [" + isAllQueueGreaterThanTen + "]");

        // With at least one node the two cases exclude each other, because an empty queue is also
        // at most 10. The else only matters when there are no nodes, and then the empty-queue
        // adjustment gets an empty list.
        if (isAllQueueFullAtLastSchedule && isAllQueueEmpty) {
            assignedNodeService.adjustForEmptyQueues(updatedNodes);
        } else if (isAllQueueGreaterThanTen) {
            assignedNodeService.adjustForBusyQueues(updatedNodes);
        }

        return nodeBeans;
    }

    /**
     * Fills the nodes in list order from one shared pass over the batch. Each node takes up to its
     * free space, and whatever is left goes to the following nodes. Entries left after the last
     * node stay unassigned until the next batch fetch in runJob.
     */
    private void assignAttachments(@NotNull List<AssignedNodeBean> nodes,
                                   @NotNull List<AttachmentToScan> attachments) {
        // The iterator works on a copy, so removing consumed entries leaves the caller's list
        // unchanged.
        ListIterator<AttachmentToScan> iterator = new ArrayList<>(attachments).listIterator();

        for (AssignedNodeBean node : nodes) {
            String nodeId = node.nodeId;
            int numberAssigned = 0;
            // For example, a bucket of 10 with 4 queued and 2 assigned by an earlier pass gives 4;
            // zero or less assigns nothing.
            int availableSpace = node.bucketSize - node.currentQueueCount - node.assignedCount;

            if (availableSpace > 0) {
                while (iterator.hasNext()) {
                    AttachmentToScan attachment = iterator.next();
                    attachmentToScanService.assignToNode(attachment, nodeId);
                    logger.debug("AttachmentToScan id [" + attachment.getID() + "] assigned to node [" + nodeId + "]");
                    numberAssigned += 1;
                    iterator.remove();

                    // A node is marked full only when its free space is used up exactly. If the
                    // batch runs out first, the node stays open and the next batch continues
                    // filling it.
                    if (numberAssigned == availableSpace) {
                        node.setIsQueueFull(true);
                        break;
                    }
                }
            }
            // The counts accumulate across passes, so later free-space calculations and the final
            // stored queue count include every assignment made in this run.
            node.addAssignedCount(numberAssigned);
        }
    }

    /**
     * Returns false outright when not clustered. Otherwise it waits up to 3 seconds for the lock
     * and then decides ownership from the config. It claims the run when no run is flagged, when
     * the flagged owner is no longer in the cluster, or when the owner is this node.
     */
    private boolean acquireJobLock() {
        // Assignment is only needed in a cluster setup.
        if (!clusterManager.isClustered()) {
            logger.debug("Instance is not clustered, assignment not required!");
            return false;
        }

        boolean runAssignmentJob = false;

        logger.debug("Instance is clustered!");
        ClusterLock assignmentLock = clusterLockService.getLockForName(lockName);

        try {
            logger.debug("Getting cluster lock...");
            boolean lockAcquired = assignmentLock.tryLock(3L, TimeUnit.SECONDS);

            if (lockAcquired) {
                logger.debug("Cluster lock acquired!");
                try {
                    String currentNodeId = null;
                    ClusterNodeInformation clusterNodeInfo = clusterManager.getThisNodeInformation();

                    if (clusterNodeInfo != null) {
                        currentNodeId = clusterNodeInfo.getAnonymizedNodeIdentifier();
                    }

                    String jobNodeId = config.getAttachmentAssignmentJobNodeId();

                    logger.debug("Current node id [" + currentNodeId + "]");
                    logger.debug("Job node id [" + jobNodeId + "]");

                    // Example: flag set, owner X still listed in the cluster, and this node Y, so
                    // Y skips the run. If X has left, Y takes over.
                    if (!config.isAttachmentAssignmentJobRunning()
                            || !isNodeAlive(jobNodeId)
                            || jobNodeId.equals(currentNodeId)) {
                        config.setIsAttachmentAssignmentJobRunning(true);
                        // The node id comes from getThisNodeInformation and stays null when that
                        // returns null.
                        config.setAttachmentAssignmentJobNodeId(currentNodeId);
                        runAssignmentJob = true;
                    } else {
                        logger.debug("Assignment job is running on another node [" + jobNodeId + "]");
                    }
                } finally {
                    // Released right after the claim is recorded, so other nodes wait on the lock
                    // only for the check, not for the assignment work.
                    assignmentLock.unlock();
                    logger.debug("Cluster lock released!");
                }
            } else {
                logger.debug("Unable to get cluster lock!");
            }
        } catch (InterruptedException exception) {
            logger.error("Interrupted when getting cluster lock", exception);
            // Restores the interrupt status. The method then returns false, so the job does not
            // run.
            Thread.currentThread().interrupt();
        }

        logger.debug("Run assignment job on current node? [" + runAssignmentJob + "]");
        return runAssignmentJob;
    }

    /**
     * A linear scan of the current cluster members by anonymized identifier. A null id never
     * matches.
     */
    private boolean isNodeAlive(String nodeId) {
        boolean isNodeAlive = false;
        for (ClusterNodeInformation clusterNodeInfo : clusterManager.getAllNodesInformation()) {
            if (clusterNodeInfo.getAnonymizedNodeIdentifier().equals(nodeId)) {
                isNodeAlive = true;
                break;
            }
        }
        logger.debug("Is node id [" + nodeId + "] alive? [" + isNodeAlive + "]");
        return isNodeAlive;
    }

    /**
     * A per-run snapshot of one node. Only assignedCount and queueFull change while the run goes
     * on, and neither is written back apart from the final queue count.
     */
    private static class AssignedNodeBean implements Serializable {
        private final int id;
        private final String nodeId;
        private final int bucketSize;
        private final int currentQueueCount;
        private int assignedCount;
        private boolean queueFull;
        private final boolean paused;

        public AssignedNodeBean(@NotNull AssignedNode assignedNode, int currentQueueCount, boolean isPaused) {
            id = assignedNode.getID();
            nodeId = assignedNode.getNodeId();
            bucketSize = assignedNode.getBucketSize();
            this.currentQueueCount = currentQueueCount;
            assignedCount = 0;
            // A queue already at or over its bucket starts full, for example bucket 10 with 12
            // queued, where the free space of -2 means nothing is assigned.
            queueFull = currentQueueCount >= assignedNode.getBucketSize();
            paused = isPaused;
        }

        public void addAssignedCount(int count) {
            assignedCount += count;
        }

        public void setIsQueueFull(boolean isQueueFull) {
            queueFull = isQueueFull;
        }
    }
}
