/*
 * Scheduled job that walks the spaces from the space-info service, opens the data of each
 * attachment on each page, and records any attachment whose data comes back null as missing.
 * runJob gates the work. It aborts in read-only mode, takes a cluster-wide lock so that one node
 * scans at a time, and checks the license through shouldProceedScanning. scanSpaces keeps
 * per-space progress as scanned-space records of the missing type, so a run cut short by the end
 * time or by an evaluation stop resumes with the unscanned spaces later. Once every space has a
 * record, it sets the completed flag in config. scanSpace scans one space in one transaction and
 * hands each page's attachments to scanAttachments.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.service.MissingAttachmentService;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MissingAttachmentScannerJobRunner implements JobRunner {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.MissingAttachmentScannerJobRunner");

    /**
     * Built from the class name, so every cluster node running this job asks for the same lock.
     */
    public static final String LOCK_NAME = MissingAttachmentScannerJobRunner.class.getName() + ".lock";
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(MissingAttachmentScannerJobRunner.class.getName());
    public static final JobId JOB_ID = JobId.of(MissingAttachmentScannerJobRunner.class.getName());
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private final AccessModeCompatService accessModeCompatService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentManager attachmentManager;
    private final ClusterLockService clusterLockService;
    private final MissingAttachmentService missingAttachmentService;
    private final PageManager pageManager;

    private final LicenseHelper licenseHelper;
    private final SpaceInfoService spaceInfoService;
    private final SpaceScannedService spaceScannedService;
    private final TransactionTemplate transactionTemplate;

    public MissingAttachmentScannerJobRunner(
            AccessModeCompatService accessModeCompatService,
            AttachmentCheckerConfig attachmentCheckerConfig,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport ClusterLockService clusterLockService,
            MissingAttachmentService missingAttachmentService,
            @ComponentImport PageManager pageManager,
            LicenseHelper licenseHelper,
            SpaceInfoService spaceInfoService,
            SpaceScannedService spaceScannedService,
            @ComponentImport TransactionTemplate transactionTemplate) {
        this.accessModeCompatService = accessModeCompatService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentManager = attachmentManager;
        this.clusterLockService = clusterLockService;
        this.missingAttachmentService = missingAttachmentService;
        this.pageManager = pageManager;

        this.licenseHelper = licenseHelper;
        this.spaceInfoService = spaceInfoService;
        this.spaceScannedService = spaceScannedService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
        // Checked before any lock is taken, and it is the only path that returns an aborted
        // response; a lock timeout or an interruption below still ends in success.
        if (accessModeCompatService.isReadOnlyAccessModeEnabled()) {
            logger.info("Read-only access mode enabled, aborting job.");
            return JobRunnerResponse.aborted("Job aborted because read-only access mode is enabled.");
        }

        ClusterLock lock = clusterLockService.getLockForName(LOCK_NAME);
        try {
            // Waits up to 3 seconds; if the lock is not obtained, the job only logs and returns
            // success without scanning.
            if (lock.tryLock(3, TimeUnit.SECONDS)) {
                logger.debug("MissingAttachmentScannerJob lock acquired!");
                // The running flag is set only while this node holds the lock, and it is cleared
                // together with the unlock in the finally block, so it is reset even when the scan
                // throws.
                attachmentCheckerConfig.setIsMissingAttachmentScanRunning(true);
                boolean isEvaluation = licenseHelper.isEvaluationLicense();
                try {
                    logger.debug("--- Running MissingAttachmentScannerJob...");
                    if (shouldProceedScanning(isEvaluation)) {
                        scanSpaces(isEvaluation);
                    }
                    logger.debug("--- MissingAttachmentScannerJob completed!");
                } finally {
                    attachmentCheckerConfig.setIsMissingAttachmentScanRunning(false);
                    lock.unlock();
                }
            } else {
                logger.debug("MissingAttachmentScannerJob is running on another instance!");
            }
        } catch (InterruptedException ex) {
            logger.error("Interrupted while acquiring MissingAttachmentScannerJob lock", ex);
            // Restores the interrupt status, which is cleared when tryLock throws, so the
            // scheduler thread can still see it.
            Thread.currentThread().interrupt();
        }

        return JobRunnerResponse.success();
    }

    /**
     * An invalid license gives false, and a full license always gives true. An evaluation license
     * proceeds only while no missing-attachment record exists. scanAttachments stops at the first
     * record it stores under evaluation, so after that one find, later evaluation runs stop here.
     */
    private boolean shouldProceedScanning(boolean isEvaluation) {
        boolean proceedScanning = false;
        // Counted in its own transaction before the license checks, so the query runs even when
        // the license turns out to be invalid.
        boolean hasMissingRecord = transactionTemplate.execute(() ->
                missingAttachmentService.getMissingAttachmentTotalCount() > 0);

        if (licenseHelper.isLicenseValid()) {
            if (isEvaluation) {
                logger.debug("Evaluation license detected!");
                logger.debug("Has record of missing attachment? [" + hasMissingRecord + "]");
                proceedScanning = !hasMissingRecord;
            } else {
                logger.debug("Valid license detected!");
                proceedScanning = true;
            }
        } else {
            logger.debug("Invalid license detected!");
        }

        logger.debug("Proceed scanning? [" + proceedScanning + "]");
        return proceedScanning;
    }

    private void scanSpaces(boolean isEvaluation) {
        try {
            // Taken once before the loop; the completion check at the end compares the
            // scanned-record count with this number.
            int spaceCount = transactionTemplate.execute(() -> spaceInfoService.getSpaceList().size());
            logger.debug("Space count [" + spaceCount + "]");

            int scannedCount = transactionTemplate.execute(() -> spaceScannedService.countByType(SpaceScannedService.MISSING_TYPE));
            logger.debug("SpaceScanned count [" + scannedCount + "]");

            // Pruning runs only when records of the missing type exist.
            // removeScannedForMissingSpaces and the re-count share one transaction, and the
            // re-count is only logged.
            if (scannedCount > 0) {
                logger.info("Deleting SpaceScanned if corresponding Space not found");
                int scannedCountAfterDelete = transactionTemplate.execute(() -> {
                    spaceScannedService.removeScannedForMissingSpaces();
                    return spaceScannedService.countByType(SpaceScannedService.MISSING_TYPE);
                });
                logger.debug("SpaceScanned count after delete [" + scannedCountAfterDelete + "]");
            }

            // Once the completed flag is set, each later run only does the pruning above and skips
            // the scan loop.
            if (!attachmentCheckerConfig.isMissingAttachmentScanCompleted()) {
                // The last-run time is stored as epoch milliseconds at the start of a scanning
                // pass, before any space is scanned.
                attachmentCheckerConfig.setMissingAttachmentScannerLastRun(new Date().getTime());

                // End hour "0" means no end time. endTime is the next time the clock shows it (today,
                // or tomorrow when it has passed), and it is checked only between spaces, so a space
                // that has started is always finished.
                boolean hasEndTime = !attachmentCheckerConfig.getMissingAttachmentScannerEndHour().equals("0");
                logger.debug("Job end time set? [" + hasEndTime + "]");
                // endTime is computed even when hasEndTime is false; in that case it is never
                // compared.
                Date endTime = DateHelper.getNextRunDate(
                        attachmentCheckerConfig.getMissingAttachmentScannerEndHour(),
                        attachmentCheckerConfig.getMissingAttachmentScannerEndMinute(),
                        attachmentCheckerConfig.getMissingAttachmentScannerEndAmPm());

                // The space list is fetched again in its own transaction, and each space's check
                // and scan run in separate transactions. An exception in one space's scan ends the
                // loop in the catch below, but it leaves the records already committed for earlier
                // spaces.
                for (Space space : transactionTemplate.execute(spaceInfoService::getSpaceList)) {
                    boolean isScanned = transactionTemplate.execute(() -> {
                        logger.debug("Space key [" + space.getKey() + "]");
                        return spaceScannedService.existsBySpaceKeyAndType(space.getKey(), SpaceScannedService.MISSING_TYPE);
                    });
                    logger.debug("Is space scanned? [" + isScanned + "]");

                    boolean stopJob = false;
                    // Spaces that already have a missing-type record are skipped, which is how a
                    // pass stopped by the end time picks up where it left off.
                    if (!isScanned) {
                        stopJob = scanSpace(space, isEvaluation);
                    }

                    Date now = new Date();
                    logger.debug("Current time [" + now + "]");

                    // && binds tighter than ||, so the loop breaks on stopJob, or when an end time
                    // is set and now is at or past it. For example, with endTime at 06:00 and a
                    // space finishing at 06:05, now.before(endTime) is false and the loop stops.
                    if (stopJob || hasEndTime && !now.before(endTime)) {
                        logger.debug("Stopping job");
                        break;
                    }
                }

                // The scan is complete only when the record count equals the spaceCount taken
                // before the loop. For example, 40 spaces with 40 records sets the flag, while 39
                // records after an early stop leaves it unset and the next run continues.
                if (transactionTemplate.execute(() -> spaceScannedService.countByType(SpaceScannedService.MISSING_TYPE)) == spaceCount) {
                    transactionTemplate.execute(() -> {
                        attachmentCheckerConfig.setIsMissingAttachmentScanCompleted(true);
                        return null;
                    });
                }
            }
        } catch (Exception ex) {
            logger.error("Exception scanning for missing attachments", ex);
        }
    }

    /**
     * Returns true when scanAttachments asks to stop. The space's stored missing records are
     * deleted before its pages are read. The space is marked scanned only when no stop occurred,
     * so a stopped space stays unmarked and is scanned again from the start next time.
     */
    private boolean scanSpace(Space space, boolean isEvaluation) {
        return transactionTemplate.execute(() -> {
            boolean stopJob = false;

            String key = space.getKey();
            logger.debug("Checking space [" + key + "]");
            missingAttachmentService.deleteBySpaceKey(key);

            Collection<Long> pageIds = pageManager.getPageIds(space);
            logger.debug("Total page count [" + pageIds.size() + "]");

            for (Long id : pageIds) {
                logger.debug("Checking page id [" + id + "]");

                ContentEntityObject content = pageManager.getById(id);
                // An id whose content lookup returns null is skipped rather than failing the whole
                // space.
                if (content == null) {
                    continue;
                }

                List<Attachment> attachments = content.getAttachments();
                logger.debug("Total attachments count [" + attachments.size() + "]");

                stopJob = scanAttachments(attachments, isEvaluation);
                if (stopJob) {
                    break;
                }
            }

            if (!stopJob) {
                spaceScannedService.addScanned(key, SpaceScannedService.MISSING_TYPE);
            }

            return stopJob;
        });
    }

    /**
     * Returns true only under an evaluation license, right after the first missing attachment is
     * recorded. Otherwise it records every attachment in the list that has null data and returns
     * false.
     */
    private boolean scanAttachments(@NotNull List<Attachment> attachments, boolean isEvaluation) {
        boolean stopJob = false;

        for (Attachment attachment : attachments) {
            InputStream attachmentData = attachmentManager.getAttachmentData(attachment);

            // Non-null data means the attachment is present; it is only closed again. Only a null
            // result is recorded as missing.
            if (attachmentData != null) {
                IOUtils.closeQuietly(attachmentData);
                continue;
            }

            logger.debug("Found missing attachment id [" + attachment.getId() + "]");
            missingAttachmentService.addMissingAttachment(attachment);

            // Under evaluation the scan stops at the first record, leaving the rest of this page
            // and this space unscanned.
            if (isEvaluation) {
                logger.debug("Evaluation license detected! Stop scanning!");
                stopJob = true;
                break;
            }
        }

        return stopJob;
    }

}
