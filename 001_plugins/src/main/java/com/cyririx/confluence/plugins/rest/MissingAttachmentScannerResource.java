/*
 * Serves REST endpoints under /missing-attachment that let a Confluence administrator read and
 * change the missing-attachment scan schedule, reset scan progress, page through recorded missing
 * attachments and delete them. Each endpoint first checks that the thread-local user is a
 * Confluence administrator, and the two delete endpoints refuse evaluation licenses before that
 * check. The schedule, running and completed flags live in AttachmentCheckerConfig, while scan
 * results and per-space progress live in the active-objects services, so every endpoint reads or
 * writes that shared state. updateConfig and rescan leave state untouched while a scan is running,
 * and both answer by calling getConfig so the reply shows the state after the change.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.MissingAttachment;
import com.cyririx.confluence.plugins.ao.service.MissingAttachmentService;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.rest.beans.PageBean;
import com.cyririx.confluence.plugins.rest.beans.ResultBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledJobBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledTimeBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceBean;
import com.cyririx.confluence.plugins.scheduler.JobScheduler;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.AttachmentHelper;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Missing attachment checker resource. </br>
 *
 */
@Path("/missing-attachment")
public class MissingAttachmentScannerResource {

    /**
     * The logger is named by a fixed string instead of this class, so logging configuration must
     * target that exact string to change this resource's log level.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.MissingAttachmentCheckerResource");

    /**
     * Used twice per listing request: as the page size told to ResultBean and as the row limit
     * passed to the missing-attachment query, so the two always match.
     */
    private static final int pageSize = 50;

    private final AttachmentCheckerConfig config;

    private final AttachmentHelper attachmentHelper;

    private final DateHelper dateHelper;

    private final GlobalSettingsManager globalSettingsManager;

    private final Gson gson;

    private final I18nResolver i18nResolver;

    private final JobScheduler jobScheduler;

    private final LicenseHelper licenseHelper;

    private final MissingAttachmentService missingAttachmentService;

    private final PermissionManager permissionManager;

    private final SpaceInfoService spaceInfoService;

    private final SpaceScannedService spaceScannedService;

    /**
     * Constructor
     *
     * @param config
     * @param attachmentHelper
     * @param dateHelper
     * @param i18nResolver
     * @param jobScheduler
     * @param licenseHelper
     * @param missingAttachmentService
     * @param spaceInfoService
     * @param spaceScannedService
     */
    @Inject
    public MissingAttachmentScannerResource(
            AttachmentCheckerConfig config,
            AttachmentHelper attachmentHelper,
            DateHelper dateHelper,
            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
            @ComponentImport I18nResolver i18nResolver,
            JobScheduler jobScheduler,
            LicenseHelper licenseHelper,
            MissingAttachmentService missingAttachmentService,
            @ComponentImport PermissionManager permissionManager,
            SpaceInfoService spaceInfoService,
            SpaceScannedService spaceScannedService) {
        this.config = config;
        this.attachmentHelper = attachmentHelper;
        this.dateHelper = dateHelper;
        this.globalSettingsManager = globalSettingsManager;
        // One Gson per resource instance turns each bean into the JSON string that becomes the
        // response body.
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.jobScheduler = jobScheduler;
        this.licenseHelper = licenseHelper;
        this.missingAttachmentService = missingAttachmentService;
        this.permissionManager = permissionManager;
        this.spaceInfoService = spaceInfoService;
        this.spaceScannedService = spaceScannedService;
    }

    /**
     * Get missing attachment checker scheduled job info. </br>
     *
     * @return scheduled job info in JSON
     */
    @GET
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig() {
        logger.debug("Get missing attachment scanner config");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // The admin check runs before any config or service read, so a refused caller gets a bare
        // 403 with no body.
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get missing attachment scanner config");

            return Response.status(Status.FORBIDDEN).build();
        }

        ScheduledJobBean bean = new ScheduledJobBean();

        String missingAttachmentScannerStartHour = config.getMissingAttachmentScannerStartHour();
        String missingAttachmentScannerStartMinute = config.getMissingAttachmentScannerStartMinute();
        String missingAttachmentScannerStartAmPm = config.getMissingAttachmentScannerStartAmPm();
        String missingAttachmentScannerEndHour = config.getMissingAttachmentScannerEndHour();
        String missingAttachmentScannerEndMinute = config.getMissingAttachmentScannerEndMinute();
        String missingAttachmentScannerEndAmPm = config.getMissingAttachmentScannerEndAmPm();
        // StringUtils.isEmpty is true for both null and "", so either value means no schedule has
        // been saved. Only the start hour is tested; the end fields are copied as they are,
        // whatever they hold.
        boolean hasStartHour = !StringUtils.isEmpty(missingAttachmentScannerStartHour);

        if (hasStartHour) {
            bean.setStartTime(missingAttachmentScannerStartHour, missingAttachmentScannerStartMinute,
                    missingAttachmentScannerStartAmPm);
            bean.setEndTime(missingAttachmentScannerEndHour, missingAttachmentScannerEndMinute,
                    missingAttachmentScannerEndAmPm);
        }

        // Runs even when no start hour is saved. The localized text is passed to DateHelper along
        // with all six time fields; how it is used is up to DateHelper.
        bean.setScheduledTime(dateHelper.formatScheduledTime(missingAttachmentScannerStartHour,
                missingAttachmentScannerStartMinute, missingAttachmentScannerStartAmPm,
                missingAttachmentScannerEndHour, missingAttachmentScannerEndMinute, missingAttachmentScannerEndAmPm,
                i18nResolver.getText("com.akeles.acc.untilAllSpacesAreScanned")));

        // Only spaces recorded under MISSING_TYPE count as scanned. With 3 of 10 spaces recorded,
        // the status text gets 3 and 10, and the same two numbers go to the bean.
        int scannedCount = spaceScannedService.countByType(SpaceScannedService.MISSING_TYPE);
        int totalSpaces = spaceInfoService.getSpaceList().size();

        bean.setStatus(i18nResolver.getText("com.akeles.acc.scanStatus.spaceCount", scannedCount, totalSpaces), scannedCount, totalSpaces);

        boolean isRunning = config.isMissingAttachmentScanRunning();
        boolean isCompleted = config.isMissingAttachmentScanCompleted();
        logger.debug("Is missing attachment scan completed? " + "[" + isCompleted + "]");

        Long missingAttachmentScannerLastRun = config.getMissingAttachmentScannerLastRun();
        String lastRunText = dateHelper.formatTimestamp(missingAttachmentScannerLastRun,
                i18nResolver.getText("com.akeles.acc.date.never"));
        // "-" stays as the next-run text when no branch below matches, for example when the scan
        // is completed, or when no start hour is set.
        String nextRunText = "-";
        boolean isEvaluation = licenseHelper.isEvaluationLicense();
        bean.setIsEvaluationLicense(isEvaluation);

        // The order sets precedence. A running scan always shows "scanning", even on an evaluation
        // license. The purchase message needs an evaluation license and at least one recorded
        // missing attachment. A next run date is shown only for an unfinished scan that has a
        // schedule.
        if (isRunning) {
            nextRunText = i18nResolver.getText("com.akeles.acc.scanning");
        } else if (isEvaluation && (missingAttachmentService.getMissingAttachmentTotalCount() > 0)) {
            nextRunText = i18nResolver.getText("com.akeles.acc.missingAttachmentScanner.purchaseLicenseToScan");
            bean.setIsEvaluationMessage(true);
        } else if (!isCompleted && hasStartHour) {
            // The next run date is worked out from the start time alone; the end time plays no
            // part in it.
            nextRunText = dateHelper.formatDateTime(
                    DateHelper.getNextRunDate(missingAttachmentScannerStartHour, missingAttachmentScannerStartMinute,
                            missingAttachmentScannerStartAmPm),
                    "");
        }

        // The empty strings fill the extra detail arguments that this endpoint does not use.
        bean.setLastRunDetails(lastRunText, "", "");
        bean.setNextRunDetails(nextRunText, "");

        // hasStartHour and isRunning are passed separately, so the bean can tell "not scheduled"
        // apart from "scheduled but idle" and "running".
        bean.setJobStatus(hasStartHour, isRunning);

        logger.debug(bean.toString());

        return Response.ok(gson.toJson(bean)).build();
    }

    /**
     * Update scheduled job info. </br>
     *
     * @param bean
     * @return updated scheduled job info
     */
    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateConfig(ScheduledJobBean bean) {
        logger.debug("Update missing attachment scanner config");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to update missing attachment scanner config");

            return Response.status(Status.FORBIDDEN).build();
        }

        // While a scan runs, the posted bean is ignored, yet the reply is still 200 with the
        // current config. A caller must compare the returned times with what it sent to see
        // whether the update took effect.
        if (config.isMissingAttachmentScanRunning()) {
            logger.debug("Missing attachment scanner is running, config is not updated!");
        } else {
            // Both startTime and endTime must be present in the request body; if either is null,
            // the getter calls below throw NullPointerException.
            ScheduledTimeBean startTime = bean.getStartTime();
            String startHour = startTime.getHour();
            String startMinute = startTime.getMinute();
            String startAmPm = startTime.getAmPm();
            ScheduledTimeBean endTime = bean.getEndTime();
            String endHour = endTime.getHour();
            String endMinute = endTime.getMinute();
            String endAmPm = endTime.getAmPm();

            // The schedule is saved before the job is scheduled, so the getConfig call at the end
            // reads the new values. The job's first run date comes only from the start hour,
            // minute and AM/PM.
            config.saveMissingAttachmentSchedule(startHour, startMinute, startAmPm, endHour, endMinute, endAmPm);

            jobScheduler.scheduleMissingAttachmentScannerJob(DateHelper.getNextRunDate(startHour, startMinute, startAmPm));
        }

        // The reply is built by the same code as GET /config, including its admin check.
        return getConfig();
    }

    /**
     * Trigger rescan for missing attachments. </br>
     *
     * @return scheduled job info
     */
    @POST
    @Path("/rescan")
    @Produces(MediaType.APPLICATION_JSON)
    public Response rescan() {
        logger.debug("Trigger rescan for missing attachments");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to trigger rescan for missing attachments");

            return Response.status(Status.FORBIDDEN).build();
        }

        if (config.isMissingAttachmentScanRunning()) {
            logger.debug("Missing attachment scanner is running, rescan is not triggered!");
        } else {
            // Clears all recorded results and the per-space progress, then marks the scan as not
            // completed. Afterwards getConfig reports 0 scanned spaces and, if a start hour is
            // saved, a next run date. No job is scheduled here.
            missingAttachmentService.removeAllMissingAttachments();
            spaceScannedService.deleteByType(SpaceScannedService.MISSING_TYPE);
            config.setIsMissingAttachmentScanCompleted(false);
        }

        return getConfig();
    }

    /**
     * Get a paginated list of missing attachments. </br>
     *
     * @param startIndex
     * @return paginated list of missing attachments in JSON
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMissingAttachments(@QueryParam("startIndex") int startIndex) {
        logger.debug("Get list of MissingAttachment, start index [" + startIndex + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get missing attachment list");

            return Response.status(Status.FORBIDDEN).build();
        }

        // An absent startIndex query parameter arrives as 0, because JAX-RS gives a missing
        // primitive int its default value. The value is passed on without any range check.
        ResultBean bean = new ResultBean(pageSize);

        List<MissingAttachment> list = missingAttachmentService.getMissingAttachmentList(startIndex, pageSize);

        // The global base URL is prefixed to the relative space and attachments paths below to
        // build absolute links.
        String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();

        // Records whose attachment can no longer be looked up are deleted during this loop and
        // left out. So a page can hold fewer than pageSize entries, and the total count, read
        // after the loop, already leaves those records out.
        for (MissingAttachment attachment : list) {
            logger.debug("Attachment id [" + attachment.getAttachmentId() + "]");

            long attachmentId = attachment.getAttachmentId();
            int version = attachment.getVersion();
            Date creationDate = attachment.getCreationDate();
            // Look up the attachment from the stored id, version and creation date
            Attachment attachmentFile = attachmentHelper.getAttachment(attachmentId, version, creationDate);
            // The attachment may no longer be found
            if (attachmentFile == null) {
                // Remove it from active_objects
                missingAttachmentService.removeMissingAttachment(attachment);
                // Skip it
                continue;
            }
            String fileName = attachmentFile.getFileName();
            String fileSize = AttachmentCheckerHelper.formatFileSize(attachmentFile.getFileSize(), 2);
            ContentEntityObject container = attachmentFile.getContainer();
            // A missing container gives the placeholder id 0 for building the attachment URL, and
            // the page section is then left out below.
            long containerId = container == null ? 0L : container.getId();
            String attachmentUrl = attachmentHelper.getAttachmentUrl(attachmentFile, attachmentId, version, containerId);
            // The first argument is the active-objects record ID, not the Confluence attachment
            // id. That record ID is the {id} that deleteMissingAttachment expects.
            AttachmentBean attachmentBean = new AttachmentBean(attachment.getID(),
                    dateHelper.formatDateTime(creationDate, i18nResolver.getText("com.akeles.acc.unknown")),
                    attachment.getVersion(), fileName, fileSize, attachmentUrl);
            // The trash flag comes from the attachment's own deleted state, so attachments in the
            // trash still appear, marked.
            attachmentBean.setIsInTrash(attachmentFile.isDeleted());

            // The space section is added only when the attachment resolves to a space; otherwise
            // the bean has no space.
            Space space = attachmentFile.getSpace();
            if (space != null) {
                SpaceBean spaceBean = new SpaceBean(space.getKey());
                spaceBean.setName(space.getName());
                spaceBean.setUrl(baseUrl + space.getUrlPath());
                attachmentBean.setSpace(spaceBean);
            }

            ContentEntityObject pageContainer = attachmentFile.getContainer();
            if (pageContainer != null) {
                PageBean pageBean = new PageBean();
                pageBean.setTitle(pageContainer.getTitle());
                pageBean.setUrl(baseUrl + pageContainer.getAttachmentsUrlPath());
                attachmentBean.setPage(pageBean);
            }

            bean.addAttachment(attachmentBean);
        }

        // Set pagination info
        bean.setPagination(startIndex, missingAttachmentService.getMissingAttachmentTotalCount());
        // The evaluation flag lets the client know whether the delete endpoints will refuse.
        bean.setIsEvaluationLicense(licenseHelper.isEvaluationLicense());

        logger.debug(bean.toString());

        return Response.ok(gson.toJson(bean)).build();
    }

    /**
     * Delete all missing attachments. </br>
     *
     * @return delete response
     */
    @DELETE
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAll() {
        logger.debug("Delete all MissingAttachment");

        // The license is checked before the admin check, so on an evaluation license even an
        // administrator gets 403. Both refusals return the same status and no body, so the caller
        // cannot tell them apart.
        if (licenseHelper.isEvaluationLicense()) {
            // Prevent attachment deletion with evaluation license
            logger.debug("Missing attachments cannot be purged with evaluation license!");

            return Response.status(Status.FORBIDDEN).build();
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to purge missing attachments");

            return Response.status(Status.FORBIDDEN).build();
        }
        // Delete all missing attachments
        for (MissingAttachment attachment : missingAttachmentService.getAllMissingAttachment()) {
            // For each record, the attachment data is deleted first and the record removed
            // afterwards. If deleteAttachmentData throws, the record stays, the exception ends the
            // loop, and the records already handled stay deleted.
            long attachmentId = attachment.getAttachmentId();
            int version = attachment.getVersion();
            Date creationDate = attachment.getCreationDate();
            // Delete the attachment data
            attachmentHelper.deleteAttachmentData(attachmentId, version, creationDate);
            // Remove the data in active_objects as well
            missingAttachmentService.removeMissingAttachment(attachment);
        }

        // 204 with no body, even when there were no records to delete.
        return Response.status(Status.NO_CONTENT).build();
    }

    /**
     * Delete selected missing attachment. </br>
     *
     * @param id
     * @return delete response
     */
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteMissingAttachment(@PathParam("id") int id) {
        logger.debug("Delete MissingAttachment id [" + id + "]");

        // Same ordering as deleteAll: an evaluation license gives 403 before the admin check runs.
        if (licenseHelper.isEvaluationLicense()) {
            // Prevent attachment deletion with evaluation license
            logger.debug("Missing attachment cannot be deleted with evaluation license!");

            return Response.status(Status.FORBIDDEN).build();
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to delete missing attachment");

            return Response.status(Status.FORBIDDEN).build();
        }

        // The id is the active-objects record ID sent out by the listing endpoint, not a
        // Confluence attachment id.
        MissingAttachment attachment = missingAttachmentService.getMissingAttachment(id);

        // An unknown or already deleted id skips the deletion and still returns 204, so repeating
        // the same request is harmless.
        if (attachment != null) {
            long attachmentId = attachment.getAttachmentId();
            int version = attachment.getVersion();
            Date creationDate = attachment.getCreationDate();
            // Data is deleted before the record, so if this call throws, the record remains and
            // can be deleted again later.
            attachmentHelper.deleteAttachmentData(attachmentId, version, creationDate);
            // Remove the data in active_objects as well
            missingAttachmentService.removeMissingAttachment(attachment);
        }

        return Response.status(Status.NO_CONTENT).build();
    }

}
