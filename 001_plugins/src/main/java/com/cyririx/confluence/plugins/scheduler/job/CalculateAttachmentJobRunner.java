/*
 * Computes per-space attachment information for the whole instance on a schedule, on one node at a
 * time, and skips the run in read-only mode. runJob holds a cluster lock for the full run and
 * calls calculateAttachments. That method sets a running flag, removes info for deleted spaces,
 * decides whether a periodic recalculation is due, and then calculates spaces without info. After
 * that it drains a queue of spaces whose counts need updating, and finally marks quota setup
 * complete once every space has calculated info. Each database step runs in its own
 * TransactionTemplate transaction. The per-space loops check shouldStop after every space, so an
 * optional daily end time or read-only mode can cut a run short and leave the remaining work for
 * the next run.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.entity.SpaceToUpdate;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceToUpdateService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculateAttachmentJobRunner implements JobRunner {
    /**
     * The logger category is a fixed string rather than this class's name.
     */
    private static final Logger logger =
            LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.CalculateAttachmentJobRunner");
    /**
     * Unlike a claim-and-release scheme, this lock stays held for the entire calculation, so a
     * second node waits at most 3 seconds and then gives up for this trigger.
     */
    private static final String lockName = CalculateAttachmentJobRunner.class.getName() + ".lock";
    public static final JobRunnerKey jobRunnerKey = JobRunnerKey.of(CalculateAttachmentJobRunner.class.getName());
    public static final JobId jobId = JobId.of(CalculateAttachmentJobRunner.class.getName());
    public static final long oneDayMillis = 24L * 60 * 60 * 1000; // 1 day

    private final AccessModeCompatService accessModeService;
    private final AttachmentCheckerConfig config;
    private final ClusterLockService clusterLockService;
    private final SpaceInfoService spaceInfoService;
    private final SpaceToUpdateService spaceToUpdateService;
    private final TransactionTemplate transactionTemplate;

    @Autowired
    public CalculateAttachmentJobRunner(AccessModeCompatService accessModeService,
                                        AttachmentCheckerConfig config,
                                        @ComponentImport ClusterLockService clusterLockService,
                                        SpaceInfoService spaceInfoService,
                                        SpaceToUpdateService spaceToUpdateService,
                                        @ComponentImport TransactionTemplate transactionTemplate) {
        this.accessModeService = accessModeService;
        this.config = config;
        this.clusterLockService = clusterLockService;
        this.spaceInfoService = spaceInfoService;
        this.spaceToUpdateService = spaceToUpdateService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
        // Checked before taking the lock, so a read-only instance never contends for it.
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            logger.info("Read-only access mode enabled! Abort calculate attachment job!");
            return JobRunnerResponse.aborted("Job aborted because read-only access mode is enabled!");
        }

        ClusterLock calculateAttachmentLock = clusterLockService.getLockForName(lockName);

        try {
            boolean lockAcquired = calculateAttachmentLock.tryLock(3L, TimeUnit.SECONDS);

            if (lockAcquired) {
                try {
                    logger.info("--- Running CalculateAttachmentJob...");
                    calculateAttachments();
                    logger.info("--- CalculateAttachmentJob completed!");
                } catch (RuntimeException exception) {
                    // A failure outside calculateAttachments' own handlers still ends the run.
                    config.setIsJobRunning(false);
                    throw exception;
                } finally {
                    calculateAttachmentLock.unlock();
                }
            } else {
                logger.info("CalculateAttachmentJob is running on another instance!");
            }
        } catch (InterruptedException exception) {
            logger.error("Interrupted while acquiring lock", exception);
            Thread.currentThread().interrupt();
        }

        // Also returned when the lock was not acquired or the wait was interrupted.
        return JobRunnerResponse.success();
    }

    private void calculateAttachments() {
        transactionTemplate.execute(() -> {
            config.setIsJobRunning(true);
            return null;
        });

        // Both counts are taken once here. spaceCount stays fixed for the run and is the target
        // for the completion check at the end.
        int spaceCount = transactionTemplate.execute(spaceInfoService::getSpaceCount);
        int spaceInfoCalculatedCount = transactionTemplate.execute(spaceInfoService::getSpaceInfoCalculatedCount);
        logger.info("Space count [" + spaceCount + "]");
        logger.info("SpaceInfo (calculated) count [" + spaceInfoCalculatedCount + "]");

        Calendar now = Calendar.getInstance();

        String jobEndHour = config.getJobEndHour();
        // An end hour of "0" means no end time, so jobEndTime stays null and only read-only mode
        // can stop the loops.
        boolean isEndTimeSet = !jobEndHour.equals("0");
        logger.debug("Is end time set? [" + isEndTimeSet + "]");
        // The next time the clock shows the end time: today, or tomorrow when it has passed.
        Date jobEndTime = calculateEndTime(isEndTimeSet);

        try {
            int spaceInfoCount = transactionTemplate.execute(spaceInfoService::getSpaceInfoCount);

            // After orphaned info is deleted, the calculated count is recounted in the same
            // transaction, so later steps compare against the reduced figure.
            if (spaceInfoCount > 0) {
                logger.info("Deleting SpaceInfo if corresponding Space not found...");
                spaceInfoCalculatedCount = transactionTemplate.execute(() -> {
                    spaceInfoService.deleteOrphanedSpaceInfo();
                    return spaceInfoService.getSpaceInfoCalculatedCount();
                });
                logger.info("SpaceInfo (calculated) count after delete [" + spaceInfoCalculatedCount + "]");
            }

            if (shouldRecalculateQuota(now, spaceCount, spaceInfoCalculatedCount)) {
                logger.info("Update all SpaceInfo status to pending recalculation...");
                transactionTemplate.execute(() -> {
                    spaceInfoService.markAllPendingRecalculation();
                    return null;
                });
                // Recounted so the check below sees the state after all info was marked pending.
                spaceInfoCalculatedCount = transactionTemplate.execute(spaceInfoService::getSpaceInfoCalculatedCount);
            }

            if (spaceInfoCalculatedCount != spaceCount) {
                // Set quota calculation start time if this is the first calc
                if (spaceInfoCalculatedCount == 0) {
                    transactionTemplate.execute(() -> {
                        config.setQuotaCalculationStartTime(new Date().getTime());
                        config.setQuotaCalculationEndTime(0L);
                        return null;
                    });
                }

                // This may stop early at the end time. The counts then still differ, so quota
                // completion waits for a later run.
                calculateSpaceAttachments(jobEndTime);
                spaceInfoCalculatedCount = transactionTemplate.execute(spaceInfoService::getSpaceInfoCalculatedCount);
                logger.debug("SpaceInfo (calculated) count [" + spaceInfoCalculatedCount + "]");
            }
        } catch (Exception exception) {
            logger.error("Exception while calculating attachments", exception);
        }

        try {
            // If the end time has already passed or read-only mode is on, the queue is left
            // untouched for this run.
            if (!shouldStop(jobEndTime)) {
                updateSpaceToUpdateCounts(jobEndTime);
            }
        } catch (Exception exception) {
            logger.error("Error updating attachments count in SpaceToUpdate queue", exception);
        }

        if (spaceInfoCalculatedCount == spaceCount) {
            completeQuotaSetup();
        }

        // Runs only if nothing above threw past the catches. An exception escaping earlier is
        // handled by runJob, which clears the flag instead.
        transactionTemplate.execute(() -> {
            config.setIsJobRunning(false);
            return null;
        });
    }

    /**
     * Only due when setup is complete and every space is calculated. A missing or zero end time
     * makes it due at once. Otherwise it is due when now is at or after a time that DateHelper
     * derives from the last end time, the months interval and the configured start hour, AM/PM and
     * minute.
     */
    private boolean shouldRecalculateQuota(@NotNull Calendar now, int spaceCount, int spaceInfoCalculatedCount) {
        logger.info("Now [" + now.getTime() + "]");
        boolean shouldRecalculateQuota = false;
        boolean isQuotaSetupCompleted = config.isQuotaSetupCompleted();
        boolean isQuotaCalculationCompleted = (spaceInfoCalculatedCount == spaceCount);
        logger.info("Is quota setup completed? [" + isQuotaSetupCompleted + "]");
        logger.info("Is quota calculation completed? [" + isQuotaCalculationCompleted + "]");

        if (isQuotaSetupCompleted && isQuotaCalculationCompleted) {
            Long quotaCalculationEndTime = config.getQuotaCalculationEndTime();
            logger.info("Last calculation end time [" + quotaCalculationEndTime + "]");

            if (quotaCalculationEndTime == null || quotaCalculationEndTime == 0) {
                shouldRecalculateQuota = true;
            } else {
                int monthsInterval = config.getMonthsInterval();
                logger.info("Months interval [" + monthsInterval + "]");
                String jobStartHour = config.getJobStartHour();
                String jobStartAmPm = config.getJobStartAmPm();
                String jobStartMinute = config.getJobStartMinute();

                Calendar nextCalculationTime =
                        DateHelper.getNextRunCalendar(quotaCalculationEndTime, monthsInterval,
                                DateHelper.toHourOfDay(jobStartHour, jobStartAmPm), DateHelper.toMinute(jobStartMinute));
                shouldRecalculateQuota = now.equals(nextCalculationTime) || now.after(nextCalculationTime);
            }
        }

        logger.info("Recalculate quota usage? [" + shouldRecalculateQuota + "]");
        return shouldRecalculateQuota;
    }

    /**
     * The end time is set only while it is 0, so later complete runs do not move it until a new
     * first calculation resets it. Quota checking is switched on only at the first completion, and
     * only when it is off and the enable-after-setup option is set.
     */
    private void completeQuotaSetup() {
        transactionTemplate.execute(() -> {
            if (config.getQuotaCalculationEndTime() == 0L) {
                config.setQuotaCalculationEndTime((new Date().getTime()));
            }

            if (!config.isQuotaSetupCompleted()) {
                config.setIsQuotaSetupCompleted(true);

                if (!config.isQuotaCheckEnabled()
                        && config.isEnableQuotaCheckAfterSetup()) {
                    config.setQuotaCheck("on");
                }
            }

            return null;
        });
    }

    /**
     * Read-only mode takes precedence. Otherwise the run stops once now is at or after the end
     * time, and a null end time never stops it.
     */
    private boolean shouldStop(Date endTime) {
        boolean shouldStop = false;

        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            logger.debug("Read-only access mode is enabled!");
            shouldStop = true;
        } else if (endTime != null) {
            Date now = new Date();
            shouldStop = !now.before(endTime);
            logger.debug("Is now [" + now + "] >= end time [" + endTime + "]? [" + shouldStop + "]");
        }

        logger.debug("Stop job? [" + shouldStop + "]");
        return shouldStop;
    }

    private Date calculateEndTime(boolean isEndTimeSet) {
        Date endTime = null;

        if (isEndTimeSet) {
            endTime = DateHelper.getNextRunDate(config.getJobEndHour(), config.getJobEndMinute(),
                    config.getJobEndAmPm());
            logger.debug("Job will stop by [" + endTime + "] (approx.)");
        }

        return endTime;
    }

    /**
     * Each space is committed in its own transaction, so work done before a stop is kept. Because
     * the stop check follows each space, at least one space is processed even when the run starts
     * past its end time.
     */
    private void calculateSpaceAttachments(Date endTime) {
        logger.info("Calculate attachments in spaces");
        List<Space> spaceList = transactionTemplate.execute(spaceInfoService::getSpaceList);
        logger.info("Space count [" + spaceList.size() + "]");

        for (Space space : spaceList) {
            transactionTemplate.execute(() -> {
                String spaceKey = space.getKey();
                logger.info("Calculate attachments in space [" + spaceKey + "]");
                spaceInfoService.calculateAttachments(space);
                return null;
            });

            if (shouldStop(endTime)) {
                break;
            }
        }
    }

    /**
     * Each queue entry is counted and removed in the same transaction, so an entry leaves the
     * queue only together with its count update. The stop check follows each entry.
     */
    private void updateSpaceToUpdateCounts(Date endTime) {
        logger.info("Update attachments count in spaces");
        List<SpaceToUpdate> spaces = transactionTemplate.execute(spaceToUpdateService::getSpaceToUpdateList);
        logger.info("SpaceToUpdate count [" + spaces.size() + "]");

        for (SpaceToUpdate space : spaces) {
            transactionTemplate.execute(() -> {
                String spaceKey = space.getSpaceKey();
                logger.info("Update attachments count in space [" + spaceKey + "]");
                spaceInfoService.updateAttachmentsCount(spaceKey);
                spaceToUpdateService.removeFromQueue(space);
                return null;
            });

            if (shouldStop(endTime)) {
                break;
            }
        }
    }
}
