/*
 * Scheduled job that checks the file type of each attachment on the pages of each space and
 * records attachments whose extension or detected MIME type fails the rules in
 * AttachmentCheckerConfig. runJob aborts in read-only mode, takes a cluster-wide lock and checks
 * the license. scanSpaces resumes from the violation-type scanned-space records, stops at the
 * configured end time and sets the completed flag once every space is recorded. scanSpace scans
 * one space in one transaction. scanAttachments detects the extension and MIME type, asks the
 * config whether each is valid, with the result of isDrawIoAttachment passed to both checks, and
 * stores a violation with both results.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import com.cyririx.confluence.plugins.ao.service.FileTypeViolationService;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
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
public class ViolationScannerJobRunner implements JobRunner {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.scheduler.ViolationScannerJobRunner");

    /**
     * Built from the class name, so all nodes share this lock and only one node scans for
     * violations at a time. It differs from the missing-attachment job's lock, so the two jobs do
     * not block each other.
     */
    public static final String LOCK_NAME = ViolationScannerJobRunner.class.getName() + ".lock";
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(ViolationScannerJobRunner.class.getName());
    public static final JobId JOB_ID = JobId.of(ViolationScannerJobRunner.class.getName());
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private final AccessModeCompatService accessModeCompatService;
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentManager attachmentManager;
    private final ClusterLockService clusterLockService;
    private final LicenseHelper licenseHelper;
    private final PageManager pageManager;

    private final FileTypeViolationService fileTypeViolationService;
    private final SpaceInfoService spaceInfoService;
    private final SpaceScannedService spaceScannedService;
    private final TransactionTemplate transactionTemplate;

    public ViolationScannerJobRunner(
            AccessModeCompatService accessModeCompatService,
            AttachmentCheckerConfig attachmentCheckerConfig,
            AttachmentManager attachmentManager,
            @ComponentImport ClusterLockService clusterLockService,
            LicenseHelper licenseHelper, @ComponentImport PageManager pageManager,
            FileTypeViolationService fileTypeViolationService,
            SpaceInfoService spaceInfoService,
            SpaceScannedService spaceScannedService,
            @ComponentImport TransactionTemplate transactionTemplate) {
        this.accessModeCompatService = accessModeCompatService;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentManager = attachmentManager;
        this.clusterLockService = clusterLockService;
        this.licenseHelper = licenseHelper;
        this.pageManager = pageManager;

        this.fileTypeViolationService = fileTypeViolationService;
        this.spaceInfoService = spaceInfoService;
        this.spaceScannedService = spaceScannedService;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public JobRunnerResponse runJob(@NotNull JobRunnerRequest request) {
        logger.debug("RunJob [" + JOB_ID + "]");
        // Checked before any lock is taken, and it is the only path that returns an aborted
        // response; a lock timeout or an interruption below still ends in success.
        if (accessModeCompatService.isReadOnlyAccessModeEnabled()) {
            logger.info("Read-only access mode enabled, aborting violation scanner job.");
            return JobRunnerResponse.aborted("Violation scanner job aborted because read-only access mode is enabled.");
        }

        ClusterLock lock = clusterLockService.getLockForName(LOCK_NAME);
        try {
            // Waits up to 3 seconds; if another node holds the lock, this run only logs and
            // returns success.
            if (lock.tryLock(3, TimeUnit.SECONDS)) {
                logger.debug("ViolationScannerJob lock acquired!");
                // Set only while the lock is held and cleared with the unlock in the finally
                // block, so a failing scan cannot leave the flag set.
                attachmentCheckerConfig.setIsViolationScanRunning(true);
                boolean isEvaluation = licenseHelper.isEvaluationLicense();
                try {
                    logger.debug("--- Running ViolationScannerJob...");
                    if (shouldProceedScanning(isEvaluation)) {
                        scanSpaces(isEvaluation);
                    }
                    logger.debug("--- ViolationScannerJob completed!");
                } finally {
                    attachmentCheckerConfig.setIsViolationScanRunning(false);
                    lock.unlock();
                }
            } else {
                logger.debug("Unable to acquire lock, ViolationScannerJob may be running on another instance!");
            }
        } catch (InterruptedException ex) {
            logger.error("Interrupted while acquiring ViolationScannerJob lock", ex);
            // Restores the interrupt status cleared by the throwing tryLock, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
        }

        return JobRunnerResponse.success();
    }

    /**
     * An invalid license gives false, and a full license always gives true. An evaluation license
     * proceeds only while no violation record exists. scanAttachments stops at the first violation
     * under evaluation, so after one find, later evaluation runs do not scan.
     */
    private boolean shouldProceedScanning(boolean isEvaluation) {
        boolean proceedScanning = false;
        // Queried in its own transaction before the license check, so it runs even when the
        // license is invalid.
        boolean hasViolationRecord = transactionTemplate.execute(() ->
                fileTypeViolationService.getViolatedAttachmentTotalCount() > 0);

        if (licenseHelper.isLicenseValid()) {
            if (isEvaluation) {
                logger.debug("Evaluation license detected!");
                logger.debug("Has record of violated attachment? [" + hasViolationRecord + "]");
                proceedScanning = !hasViolationRecord;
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
            // Captured before the loop and used at the end as the target count that marks the scan
            // complete.
            int spaceCount = transactionTemplate.execute(() -> spaceInfoService.getSpaceList().size());
            logger.debug("Space count [" + spaceCount + "]");

            int scannedCount = transactionTemplate.execute(() -> spaceScannedService.countByType(SpaceScannedService.VIOLATION_TYPE));
            logger.debug("SpaceScanned count [" + scannedCount + "]");

            // Pruning only happens when violation-type records exist.
            // removeScannedForMissingSpaces and the re-count run in one transaction, and the
            // re-count is only logged.
            if (scannedCount > 0) {
                logger.info("Deleting SpaceScanned if corresponding Space not found");
                int scannedCountAfterDelete = transactionTemplate.execute(() -> {
                    spaceScannedService.removeScannedForMissingSpaces();
                    return spaceScannedService.countByType(SpaceScannedService.VIOLATION_TYPE);
                });
                logger.debug("SpaceScanned count after delete [" + scannedCountAfterDelete + "]");
            }

            // After the completed flag is set, later runs only prune and skip the scan loop.
            if (!attachmentCheckerConfig.isViolationScanCompleted()) {
                // The last-run time is stored in epoch milliseconds when a scanning pass starts,
                // even if the pass later stops early.
                attachmentCheckerConfig.setViolationScannerLastRun(new Date().getTime());

                // End hour "0" disables the end time. endTime is the next time the clock shows it
                // (today, or tomorrow when it has passed) and is checked only between spaces, so a
                // space that has started is always finished.
                boolean hasEndTime = !attachmentCheckerConfig.getViolationScannerEndHour().equals("0");
                logger.debug("Job end time set? [" + hasEndTime + "]");
                // endTime is computed even when hasEndTime is false; it is then never compared.
                Date endTime = DateHelper.getNextRunDate(
                        attachmentCheckerConfig.getViolationScannerEndHour(),
                        attachmentCheckerConfig.getViolationScannerEndMinute(),
                        attachmentCheckerConfig.getViolationScannerEndAmPm());

                // The space list is fetched again in its own transaction, and each space's check
                // and scan commit separately. An exception in one space ends the loop through the
                // catch below, and it keeps the results of the spaces already done.
                for (Space space : transactionTemplate.execute(spaceInfoService::getSpaceList)) {
                    boolean isScanned = transactionTemplate.execute(() -> {
                        logger.debug("Space key [" + space.getKey() + "]");
                        return spaceScannedService.existsBySpaceKeyAndType(space.getKey(), SpaceScannedService.VIOLATION_TYPE);
                    });
                    logger.debug("Is space scanned? [" + isScanned + "]");

                    boolean stopJob = false;
                    // Spaces that already have a violation-type record are skipped, which lets a
                    // pass stopped by the end time resume with the remaining spaces.
                    if (!isScanned) {
                        stopJob = scanSpace(space, isEvaluation);
                    }

                    Date now = new Date();
                    logger.debug("Current time [" + now + "]");

                    // && binds tighter than ||, so the loop breaks on stopJob, or when an end time
                    // is set and now is at or past it. For example, with endTime at 06:00 and a
                    // space ending at 06:05, now.before(endTime) is false and the loop breaks.
                    if (stopJob || hasEndTime && !now.before(endTime)) {
                        logger.debug("Stopping job");
                        break;
                    }
                }

                // The completed flag is set only when the record count equals spaceCount. For
                // example, 25 spaces with 25 records completes, while 24 after an evaluation stop
                // leaves it unset.
                if (transactionTemplate.execute(() -> spaceScannedService.countByType(SpaceScannedService.VIOLATION_TYPE)) == spaceCount) {
                    transactionTemplate.execute(() -> {
                        attachmentCheckerConfig.setIsViolationScanCompleted(true);
                        return null;
                    });
                }
            }
        } catch (Exception ex) {
            logger.error("Exception scanning for file type violated attachments", ex);
        }
    }

    /**
     * Scans one space inside a single transaction and returns true when scanAttachments asks to
     * stop. The space is recorded as scanned only when it finished without a stop, so a stopped
     * space is scanned again in full on a later run.
     */
    private boolean scanSpace(Space space, boolean isEvaluation) {
        return transactionTemplate.execute(() -> {
            boolean stopJob = false;

            String key = space.getKey();
            logger.debug("Checking space [" + key + "]");
            // Existing violation records for this space are deleted before its pages are checked,
            // so a rescan starts from an empty set for the space.
            fileTypeViolationService.deleteViolatedAttachmentsBySpaceKey(key);

            Collection<Long> pageIds = pageManager.getPageIds(space);
            logger.debug("Total page count [" + pageIds.size() + "]");

            for (Long id : pageIds) {
                logger.debug("Checking page id [" + id + "]");

                ContentEntityObject content = pageManager.getById(id);
                // An id whose content lookup returns null is skipped instead of failing the space.
                if (content == null) {
                    continue;
                }
                logger.debug("Page title [" + content.getTitle() + "]");

                List<Attachment> attachments = content.getAttachments();
                logger.debug("Total attachments count [" + attachments.size() + "]");

                stopJob = scanAttachments(attachments, isEvaluation);
                if (stopJob) {
                    break;
                }
            }

            // The record is added only after every page was checked, and it is what the skip check
            // in scanSpaces and the completion count rely on.
            if (!stopJob) {
                spaceScannedService.addScanned(key, SpaceScannedService.VIOLATION_TYPE);
            }

            return stopJob;
        });
    }

    /**
     * Returns true only under an evaluation license, right after the first violation is stored.
     * Otherwise it checks every attachment in the list and returns false.
     */
    private boolean scanAttachments(@NotNull List<Attachment> attachments, boolean isEvaluation) {
        boolean stopJob = false;

        for (Attachment attachment : attachments) {
            InputStream inputStream = attachmentManager.getAttachmentData(attachment);

            // Attachments with no data are skipped, so a missing attachment is never reported as a
            // file-type violation here.
            if (inputStream == null) {
                continue;
            }

            String fileName = attachment.getFileName();
            logger.debug("File name [" + attachment.getFileName() + "]");

            String extension = FileTypeHelper.getFileExtension(fileName);
            // MIME detection is given both the file name and the first data stream.
            String mimeType = FileTypeHelper.detectMimeType(fileName, inputStream);

            // isDrawIoAttachment takes the extension, the detected MIME type and the version
            // comment; its result feeds both validity checks below.
            boolean isDrawIo = attachmentCheckerConfig.isDrawIoAttachment(extension, mimeType, attachment.getVersionComment());
            boolean isValidExtension = attachmentCheckerConfig.isExtensionValid(extension, isDrawIo);
            logger.debug("Is extension [" + extension + "] valid? [" + isValidExtension + "]");

            // The MIME check is given a stream from a second getAttachmentData call, not the one
            // already passed to detectMimeType; it is closed after the check.
            InputStream mimeTypeStream = attachmentManager.getAttachmentData(attachment);
            boolean isValidMimeType = attachmentCheckerConfig.isMimeTypeValid(extension, mimeType, mimeTypeStream, isDrawIo);
            IOUtils.closeQuietly(mimeTypeStream);
            logger.debug("Is MIME type [" + mimeType + "] valid? [" + isValidMimeType + "]");

            // Only an attachment that passes both checks is skipped. For example, a valid
            // extension with an invalid MIME type is stored with isValidExtension true and
            // isValidMimeType false, so the record shows which check failed.
            if (isValidExtension && isValidMimeType) {
                continue;
            }

            logger.debug("Found violated attachment id [" + attachment.getId() + "]");
            fileTypeViolationService.addViolatedAttachment(attachment, extension, mimeType, isValidExtension, isValidMimeType);

            // Under evaluation the scan stops at the first violation, leaving the rest of this
            // page and space unchecked.
            if (isEvaluation) {
                logger.debug("Evaluation license detected! Stop scanning!");
                stopJob = true;
                break;
            }
        }

        return stopJob;
    }

}
