/*
 * Scheduled job that sends the daily email about assigned-node errors when the virus-scanning
 * comment option is off. runJob sends only when that option is off, the assigned-node service
 * reports errors, and shouldRunOnThisNode lets this node claim the run. The claim lives in config
 * as a running flag and a node id, and runJob clears both after the send, whether or not it
 * throws. In a cluster the claim is made under a short cluster lock, and a node takes over when no
 * run is recorded, when the recorded node is itself, or when the recorded node is no longer among
 * the cluster's nodes.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.notification.MailService;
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

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VirusScanningEmailJobRunner implements JobRunner {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.VirusScanningEmailJobRunner");

    /**
     * A fixed string, so every node resolves the same cluster lock.
     */
    public static final String LOCK_NAME = "com.akeles.plugins.acc.scheduler.job.VirusScanningEmailJobRunner.lock";
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(VirusScanningEmailJobRunner.class.getName());
    public static final JobId JOB_ID = JobId.of(VirusScanningEmailJobRunner.class.getName());
    public static final String CRON_SCHEDULE = "0 0 9 * * ?"; // Daily at 9AM

    private final AssignedNodeService assignedNodeService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final ClusterLockService clusterLockService;
    private final ClusterManager clusterManager;
    private final MailService mailService;

    public VirusScanningEmailJobRunner(
            AssignedNodeService assignedNodeService,
            AttachmentCheckerConfig attachmentCheckerConfig,
            @ComponentImport ClusterLockService clusterLockService,
            @ComponentImport ClusterManager clusterManager,
            MailService mailService) {
        this.assignedNodeService = assignedNodeService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.clusterLockService = clusterLockService;
        this.clusterManager = clusterManager;
        this.mailService = mailService;
    }

    @Override
    public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
        logger.debug("Running scheduled job: VirusScanningEmailJob");

        // The checks run in order and the first match ends the job. The node claim is attempted
        // only when both earlier checks pass, so no claim state is written otherwise.
        if (attachmentCheckerConfig.isVirusScanningCommentEnabled()) {
            logger.debug("Virus scanning comment is enabled. No email required.");
        } else if (!assignedNodeService.hasAssignedNodeErrors()) {
            logger.debug("No errors for all nodes. No email required.");
        } else if (shouldRunOnThisNode()) {
            try {
                mailService.sendDailyEmail();
            } finally {
                // Clear running state
                attachmentCheckerConfig.setIsVirusScanningEmailJobRunning(false);
                // Resetting the node id to an empty string makes shouldRunOnThisNode treat the job
                // as unclaimed on the next run.
                attachmentCheckerConfig.setVirusScanningEmailJobNodeId("");
            }
        }
        logger.debug("End of scheduled job: VirusScanningEmailJob");
        return JobRunnerResponse.success();
    }

    /**
     * Returns true on a non-clustered instance without any locking. In a cluster, the lock guards
     * only the read-and-claim of the config state and is released before returning, so the email
     * is sent outside it. If the lock is not obtained within 3 seconds, or the wait is
     * interrupted, this node does not send.
     */
    private boolean shouldRunOnThisNode() {
        boolean shouldRun = false;

        if (clusterManager.isClustered()) {
            logger.debug("Instance is clustered!");
            ClusterLock lock = clusterLockService.getLockForName(LOCK_NAME);
            try {
                logger.debug("Getting cluster lock...");
                if (lock.tryLock(3, TimeUnit.SECONDS)) {
                    logger.debug("Cluster lock acquired!");
                    try {
                        // Stays null when the cluster manager gives no information for this node,
                        // and that null is then the value stored as the claimant id.
                        String currentNodeId = null;
                        ClusterNodeInformation nodeInfo = clusterManager.getThisNodeInformation();
                        if (nodeInfo != null) {
                            currentNodeId = nodeInfo.getAnonymizedNodeIdentifier();
                        }
                        String virusScanningEmailJobNodeId = attachmentCheckerConfig.getVirusScanningEmailJobNodeId();
                        logger.debug("Current node ID [" + currentNodeId + "]");
                        logger.debug("VirusScanningEmailJob node ID [" + virusScanningEmailJobNodeId + "]");

                        // For example, if a run is recorded for node B and B is still listed, this
                        // node stays out. If B no longer appears in getAllNodesInformation,
                        // isNodeAlive returns false and this node takes over the claim.
                        if (!attachmentCheckerConfig.isVirusScanningEmailJobRunning() ||
                                virusScanningEmailJobNodeId.isEmpty() ||
                                virusScanningEmailJobNodeId.equals(currentNodeId) ||
                                !isNodeAlive(virusScanningEmailJobNodeId)) {
                            // Mark job as running on this node
                            attachmentCheckerConfig.setIsVirusScanningEmailJobRunning(true);
                            attachmentCheckerConfig.setVirusScanningEmailJobNodeId(currentNodeId);
                            shouldRun = true;
                        } else {
                            logger.debug("VirusScanningEmailJob is running on another node [" + virusScanningEmailJobNodeId + "]");
                        }
                    } finally {
                        lock.unlock();
                        logger.debug("Cluster lock released!");
                    }
                } else {
                    logger.debug("Unable to get cluster lock!");
                }
            } catch (InterruptedException ex) {
                logger.error("Interrupted when getting cluster lock", ex);
                Thread.currentThread().interrupt();
            }
        } else {
            logger.debug("Instance is not clustered!");
            shouldRun = true;
        }

        logger.debug("Run VirusScanningEmailJob on current node? [" + shouldRun + "]");
        return shouldRun;
    }

    /**
     * A node counts as alive when any node reported by the cluster manager has the same anonymized
     * identifier as the id stored in config.
     */
    private boolean isNodeAlive(String nodeId) {
        boolean isNodeAlive = clusterManager.getAllNodesInformation().stream()
                .anyMatch(e -> e.getAnonymizedNodeIdentifier().equals(nodeId));
        logger.debug("Is node ID [" + nodeId + "] alive? [" + isNodeAlive + "]");
        return isNodeAlive;
    }

}
