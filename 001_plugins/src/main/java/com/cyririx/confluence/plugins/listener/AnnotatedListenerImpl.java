/*
 * Spring component that listens to Confluence events to keep the plugin's per-space records
 * current. Attachment create, update and removal events feed updateSpaceInfo, which adjusts a
 * space's stored size only when that space already has a SpaceInfo record. New attachment versions
 * also go through addAttachmentTracking, which queues them for scanning and records large files,
 * depending on configuration. Cross-space page moves are handed to a PageMoveTask on a thread
 * pool. Space creation and removal create or delete the per-space records. afterPropertiesSet must
 * run before any event arrives, and destroy undoes the registration and stops the pool.
 */
package com.cyririx.confluence.plugins.listener;

import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.ao.service.LargeAttachmentService;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.task.PageMoveTask;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnnotatedListenerImpl implements AnnotatedListener, DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.listener.AnnotatedListenerImpl");
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentManager attachmentManager;
    private final AttachmentToScanService attachmentToScanService;
    private final EventPublisher eventPublisher;
    private final LargeAttachmentService largeAttachmentService;
    private final ScheduledExecutorService scheduler;
    private final SpaceFilterModeService spaceFilterModeService;
    private final SpaceInfoService spaceInfoService;
    private final SpacePermissionService spacePermissionService;
    private final SpaceScannedService spaceScannedService;

    @Autowired
    public AnnotatedListenerImpl(AttachmentCheckerConfig attachmentCheckerConfig,
                                 @ComponentImport AttachmentManager attachmentManager,
                                 AttachmentToScanService attachmentToScanService,
                                 @ComponentImport EventPublisher eventPublisher,
                                 LargeAttachmentService largeAttachmentService,
                                 SpaceFilterModeService spaceFilterModeService,
                                 SpaceInfoService spaceInfoService,
                                 SpacePermissionService spacePermissionService,
                                 SpaceScannedService spaceScannedService) {
        this.attachmentManager = attachmentManager;
        this.eventPublisher = eventPublisher;
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentToScanService = attachmentToScanService;
        this.largeAttachmentService = largeAttachmentService;
        // A pool of 10 threads, used only to run PageMoveTask off the event thread. It lives as
        // long as the bean and is shut down in destroy.
        this.scheduler = Executors.newScheduledThreadPool(10);
        this.spaceFilterModeService = spaceFilterModeService;
        this.spaceInfoService = spaceInfoService;
        this.spacePermissionService = spacePermissionService;
        this.spaceScannedService = spaceScannedService;
    }

    @Override
    public void afterPropertiesSet() {
        // Registered here rather than in the constructor, so events only arrive once the bean is
        // fully built. destroy unregisters it so a disposed bean receives none, and stops the
        // page move pool.
        this.eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        this.eventPublisher.unregister(this);
        this.scheduler.shutdown();
    }

    @Override
    @EventListener
    public void onAttachmentCreate(GeneralAttachmentCreateEvent event) {
        logger.debug("*** Attachment CREATE Event ***");
        Attachment attachment = event.getAttachment();
        String fileName = attachment.getFileName();
        logger.debug("Created attachment [" + fileName + "]");
        String spaceKey = attachment.getSpaceKey();
        logger.debug("Attachment's space key [" + spaceKey + "]");

        // Attachments with no space key are not counted or tracked at all.
        if (spaceKey != null) {
            // Update SpaceInfo
            updateSpaceInfo(attachment, false, false);
            // Add AttachmentToScan and LargeAttachment
            long attachedToId = (event.getAttachedTo()).getId();
            addAttachmentTracking(attachment, attachedToId, spaceKey);
        }
    }

    @Override
    @EventListener
    public void onAttachmentUpdate(GeneralAttachmentUpdateEvent event) {
        logger.debug("*** Attachment UPDATE Event ***");
        Attachment attachment = event.getAttachment();
        String fileName = attachment.getFileName();
        logger.debug("Updated attachment [" + fileName + "]");
        boolean isPlaceholder = "This is a placeholder to replace the infected file".equals(attachment.getVersionComment());
        logger.debug("Is placeholder? [" + isPlaceholder + "]");
        // The int versions are compared by value. A metadata-only update keeps the same version,
        // so the size is not counted again.
        boolean isVersionChanged = (event.getOld().getVersion()) != (event.getNew().getVersion());
        logger.debug("Is version changed? [" + isVersionChanged + "]");

        if (isVersionChanged) {
            // Update SpaceInfo
            updateSpaceInfo(attachment, false, false);
            // A placeholder version still adds its size to the space total. It is not queued for
            // scanning or large-file tracking, so the replacement written for an infected file is
            // not picked up again.
            if (!isPlaceholder) {
                // Add AttachmentToScan and LargeAttachment
                long attachedToId = (event.getAttachedTo()).getId();
                String spaceKey = attachment.getSpaceKey();
                addAttachmentTracking(attachment, attachedToId, spaceKey);
            }
        }
    }

    @Override
    @EventListener
    public void onAttachmentRemove(GeneralAttachmentRemoveEvent event) {
        String currentThreadName = Thread.currentThread().getName();
        // attachments removed together with their space are not counted individually
        if (!currentThreadName.contains("Space removal long running task")) {
            logger.debug("*** Attachment REMOVE Event ***");
            Attachment attachment = event.getAttachment();
            String fileName = attachment.getFileName();
            logger.debug("Removed all versions of attachment [" + fileName + "]");
            updateSpaceInfo(attachment, true, true);
        }
    }

    @Override
    @EventListener
    public void onAttachmentVersionRemove(GeneralAttachmentVersionRemoveEvent event) {
        logger.debug("*** Attachment Version REMOVE Event ***");
        Attachment attachment = event.getAttachment();
        String fileName = attachment.getFileName();
        logger.debug("Removed attachment [" + fileName + "] version [" + attachment.getVersion() + "]");
        // Only this version's own size is subtracted, unlike a full removal, which sums every
        // version.
        updateSpaceInfo(attachment, true, false);
    }

    /**
     * isAttachmentRemoved swaps the single-version size for the total of all versions. For
     * example, versions of 100, 200 and 300 bytes give 600. isDelete is passed to updateSpaceSize
     * to mark the change as a removal.
     */
    private void updateSpaceInfo(Attachment attachment, boolean isDelete, boolean isAttachmentRemoved) {
        logger.debug("Updating SpaceInfo...");
        String spaceKey = attachment.getSpaceKey();

        // Spaces without a SpaceInfo record, for example those created before quota setup
        // finished, are skipped silently.
        if (spaceInfoService.getSpaceInfoBySpaceKey(spaceKey) != null) {
            long fileSize = attachment.getFileSize();
            logger.debug("File name [" + attachment.getFileName() + "] size [" + fileSize + "] version [" + attachment.getVersion() + "] space key [" + spaceKey + "]");

            if (isAttachmentRemoved) {
                logger.debug("Getting all versions of the attachment...");
                fileSize = 0L;
                for (Attachment attachmentVersion : attachmentManager.getAllVersions(attachment)) {
                    fileSize += attachmentVersion.getFileSize();
                    logger.debug("(v." + attachmentVersion.getVersion() + ") File size [" + attachmentVersion.getFileSize() + "]");
                }
            }
            spaceInfoService.updateSpaceSize(spaceKey, fileSize, isDelete);
        }
    }

    private void addAttachmentTracking(@NotNull Attachment attachment, long attachedToId, String spaceKey) {
        long id = attachment.getId();
        int version = attachment.getVersion();
        String fileName = attachment.getFileName();
        logger.debug("Attachment id [" + id + "]");
        logger.debug("Attachment version [" + version + "]");
        logger.debug("File name [" + fileName + "]");
        Date creationDate = attachment.getCreationDate();
        logger.debug("Creation date [" + creationDate + "]");
        // The queue entry and the large-attachment record both store the date after
        // DateHelper.truncateDate, not the full timestamp.
        Date truncCreationDate = DateHelper.truncateDate(creationDate);
        // Add AttachmentToScan
        if (this.attachmentCheckerConfig.isMissingFileCheck() || this.attachmentCheckerConfig.isVirusScanning()) {
            logger.debug("Create AttachmentToScan for [" + fileName + "] id [" + id + "] version [" + version + "] creation date [" + truncCreationDate + "] attached to [" + attachedToId + "]");
            this.attachmentToScanService.addAttachmentToScan(id, version, truncCreationDate, attachedToId);
        }
        // Add LargeAttachment
        long fileSize = attachment.getFileSize();
        long largeAttachmentSize = this.attachmentCheckerConfig.getLargeAttachmentSize();
        boolean isTrackLargeAttachment = this.attachmentCheckerConfig.isTrackLargeAttachment();
        logger.debug("File size [" + fileSize + "]");
        logger.debug("Large attachment size [" + largeAttachmentSize + "]");
        logger.debug("Track large attachment? [" + isTrackLargeAttachment + "]");
        // The threshold is inclusive. With a limit of 10000000 bytes, a file of exactly 10000000
        // bytes is recorded. Nothing is recorded while tracking is off, whatever the size.
        if (isTrackLargeAttachment && fileSize >= largeAttachmentSize) {
            logger.debug("Add LargeAttachment for [" + fileName + "]");
            this.largeAttachmentService.addLargeAttachment(attachment, id, version, truncCreationDate, attachedToId, spaceKey);
        }
    }

    @EventListener
    public void onPageMove(@NotNull PageMoveEvent event) {
        logger.debug("*** Page Move Event ***");
        boolean movedSpace = event.isMovedSpace();
        logger.debug("Is moved space? [" + movedSpace + "]");
        List movedPageList = event.getMovedPageList();

        // Only moves that change space and carry pages go to the task, since moves within one
        // space leave per-space totals unchanged.
        if (movedSpace && movedPageList != null && !movedPageList.isEmpty()) {
            Space oldSpace = event.getOldSpace();
            Space newSpace = event.getPage().getSpace();
            PageMoveTask task = new PageMoveTask(this.spaceInfoService, oldSpace, newSpace, movedPageList);
            logger.debug("Scheduling PageMoveTask");
            // A zero delay runs the task as soon as a pool thread is free, so the event thread
            // does not wait for it.
            this.scheduler.schedule(task, 0L, TimeUnit.SECONDS);
        }
    }

    @Override
    @EventListener
    public void onSpaceCreate(@NotNull SpaceCreateEvent event) {
        logger.debug("*** Space CREATE Event ***");
        Space space = event.getSpace();
        logger.debug("Space key [" + space.getKey() + "]");

        // Before quota setup is complete, no SpaceInfo is created. updateSpaceInfo then ignores
        // the new space's attachments.
        if (this.attachmentCheckerConfig.isQuotaSetupCompleted()) {
            spaceInfoService.createSpaceInfo(space);
        }
    }

    @Override
    @EventListener
    public void onSpaceRemove(@NotNull SpaceRemoveEvent event) {
        // Each per-space record keyed by this space key is deleted through its own service, so
        // nothing stale remains if a space is later created with the same key.
        String key = event.getSpace().getKey();
        logger.debug("*** Space REMOVE Event ***");
        logger.debug("Space key [" + key + "]");

        // Remove SpaceFilterMode
        this.spaceFilterModeService.deleteSpaceFilterMode(key);
        // Remove SettingMode
        this.spaceFilterModeService.deleteSettingMode(key);
        // Remove SpaceInfo
        this.spaceInfoService.deleteSpaceInfo(key);
        // Remove SpacePermission
        this.spacePermissionService.deletePermissionsBySpaceKey(key);
        // Remove SpaceScanned
        this.spaceScannedService.deleteBySpaceKey(key);
    }
}
