/*
 * Serves admin-only REST endpoints under /file-type-violation for the file type violation scanner:
 * reading and saving its daily run window, paging through the attachments it flagged, and clearing
 * its results so a fresh scan can start. Each endpoint first checks that the thread-local
 * authenticated user is a Confluence administrator and returns 403 if not. Scanner state is shared
 * through AttachmentCheckerConfig (schedule parts, running and completed flags, last run time),
 * FileTypeViolationService (flagged attachments) and SpaceScannedService (spaces already covered).
 * saveConfig and rescan finish by returning getConfig, so the client always receives the refreshed
 * status. While the running flag is set, neither of them changes any state.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.service.FileTypeViolationService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.ResultBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledJobBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledTimeBean;
import com.cyririx.confluence.plugins.scheduler.JobScheduler;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.FileTypeViolationHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/file-type-violation")
public class FileTypeViolationReportResource {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.FileTypeViolationReportResource");
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final DateHelper dateHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final JobScheduler jobScheduler;
    private final LicenseHelper licenseHelper;
    private final PermissionManager permissionManager;
    private final FileTypeViolationHelper fileTypeViolationHelper;
    private final FileTypeViolationService fileTypeViolationService;
    private final SpaceManager spaceManager;
    private final SpaceScannedService spaceScannedService;
    /**
     * Rows returned per page by getViolatedAttachments, also used as the ResultBean capacity.
     */
    private static final int PAGE_SIZE = 50;
    
    @Inject
    public FileTypeViolationReportResource(AttachmentCheckerConfig attachmentCheckerConfig,
            DateHelper dateHelper,
            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
            @ComponentImport I18nResolver i18nResolver,
            JobScheduler jobScheduler,
            LicenseHelper licenseHelper,
            @ComponentImport PermissionManager permissionManager,
            FileTypeViolationHelper fileTypeViolationHelper,
            FileTypeViolationService fileTypeViolationService,
            @ComponentImport SpaceManager spaceManager,
            SpaceScannedService spaceScannedService) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.dateHelper = dateHelper;
        this.globalSettingsManager = globalSettingsManager;
        // Responses are serialized to a JSON string with this Gson instance rather than handed to
        // JAX-RS as entity objects.
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.jobScheduler = jobScheduler;
        this.licenseHelper = licenseHelper;
        this.permissionManager = permissionManager;
        this.fileTypeViolationHelper = fileTypeViolationHelper;
        this.fileTypeViolationService = fileTypeViolationService;
        this.spaceManager = spaceManager;
        this.spaceScannedService = spaceScannedService;
    }

    @GET
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {
        logger.debug("Get file type violation scanner config");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get file type violation scanner config");
            return Response.status(Status.FORBIDDEN).build();
        }
        
        final ScheduledJobBean scheduledJob = new ScheduledJobBean();
        final String startHour = attachmentCheckerConfig.getViolationScannerStartHour();
        final String startMinute = attachmentCheckerConfig.getViolationScannerStartMinute();
        final String startAmPm = attachmentCheckerConfig.getViolationScannerStartAmPm();
        final String endHour = attachmentCheckerConfig.getViolationScannerEndHour();
        final String endMinute = attachmentCheckerConfig.getViolationScannerEndMinute();
        final String endAmPm = attachmentCheckerConfig.getViolationScannerEndAmPm();
        // Only the start hour decides whether a schedule exists; e.g. an empty start hour leaves
        // the bean's start and end times unset and the next run stays "-".
        final boolean isScheduleSet = !StringUtils.isEmpty(startHour);

        if(isScheduleSet) {
            scheduledJob.setStartTime(startHour, startMinute, startAmPm);
            scheduledJob.setEndTime(endHour, endMinute, endAmPm);
        }

        // Called whether or not a schedule is set, so it may receive empty parts; the localized
        // text is passed along as the last argument.
        final String scheduledTime = dateHelper.formatScheduledTime(startHour, startMinute, startAmPm, endHour, endMinute, endAmPm, i18nResolver.getText("com.akeles.acc.untilAllSpacesAreScanned"));
        scheduledJob.setScheduledTime(scheduledTime);

        // Progress is spaces recorded as scanned for the violation type against every space from
        // an unfiltered query, e.g. 12 and 40 give a "12 of 40"-style status.
        final int numScannedSpaces = spaceScannedService.countByType(SpaceScannedService.VIOLATION_TYPE);
        final int totalNumSpaces = spaceManager.getSpaces(SpacesQuery.newQuery().build()).getAvailableSize();
        final String status = i18nResolver.getText("com.akeles.acc.scanStatus.spaceCount", numScannedSpaces, totalNumSpaces);
        scheduledJob.setStatus(status, numScannedSpaces, totalNumSpaces);

        final boolean isRunning = attachmentCheckerConfig.isViolationScanRunning();
        final boolean isCompleted = attachmentCheckerConfig.isViolationScanCompleted();
        logger.debug("Is violation scan completed? [" + isCompleted + "]");

        // Stays "-" when no branch below applies, for example after a completed scan or with no
        // schedule.
        String nextRun = "-";
        final Long lastRunTime = attachmentCheckerConfig.getViolationScannerLastRun();
        final String lastRunDate = dateHelper.formatTimestamp(lastRunTime, i18nResolver.getText("com.akeles.acc.date.never"));
        final boolean isEvaluationLicense = licenseHelper.isEvaluationLicense();
        scheduledJob.setIsEvaluationLicense(isEvaluationLicense);

        // Branch order matters: a running scan wins, then an evaluation license with at least one
        // stored violation blocks further scans, and only then a pending schedule shows its next
        // start. E.g. not running, evaluation license and 3 violations gives the purchase message
        // even when a schedule is set.
        if(isRunning) {
            logger.debug("Violation scanner is running!");
            nextRun = i18nResolver.getText("com.akeles.acc.scanning");
        } else if(isEvaluationLicense && fileTypeViolationService.getViolatedAttachmentTotalCount() > 0) {
            logger.debug("Eval license detected! Purchase to continue scanning!");
            nextRun = i18nResolver.getText("com.akeles.acc.fileTypeViolationReport.purchaseLicenseToScan");
            scheduledJob.setIsEvaluationMessage(true);
        } else if(!isCompleted && isScheduleSet) {
            // The next run is derived from the start time only; the end time plays no part.
            nextRun = dateHelper.formatDateTime(DateHelper.getNextRunDate(startHour, startMinute, startAmPm), "");
            logger.debug("Violation scanner is scheduled to run at [" + nextRun + "]");
        }

        scheduledJob.setLastRunDetails(lastRunDate, "", "");
        scheduledJob.setNextRunDetails(nextRun, "");
        scheduledJob.setJobStatus(isScheduleSet, isRunning);
        logger.debug(scheduledJob.toString());

        return Response.ok(gson.toJson(scheduledJob)).build();
    }

    /**
     * Saves a new run window and reschedules the scanner job, unless a scan is in progress.
     */
    @POST
    @Path("/config")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveConfig(ScheduledJobBean scheduledJob) {
        logger.debug("Update file type violation scanner config");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to update file type violation scanner config");
            return Response.status(Status.FORBIDDEN).build();
        }

        // While a scan runs the request is ignored but still answered with 200 and the current,
        // unchanged config.
        final boolean isScanRunning = attachmentCheckerConfig.isViolationScanRunning();
        if(isScanRunning) {
            logger.debug("File type violation scanner is running, config is not updated!");
        } else {
            ScheduledTimeBean startTime = scheduledJob.getStartTime();
            ScheduledTimeBean endTime = scheduledJob.getEndTime();
            // The schedule is stored before the job is scheduled, so the getConfig call at the end
            // reports the new times.
            attachmentCheckerConfig.saveViolationSchedule(startTime.getHour(), startTime.getMinute(), startTime.getAmPm(), endTime.getHour(), endTime.getMinute(), endTime.getAmPm());

            // The job is set for the next occurrence of the new start time.
            jobScheduler.scheduleViolationScannerJob(DateHelper.getNextRunDate(startTime.getHour(), startTime.getMinute(), startTime.getAmPm()));

        }

        // Reuses getConfig, which repeats the admin check and reads the just-saved values.
        return getConfig();
    }

    /**
     * A missing startIndex query parameter binds to 0 because the parameter is a primitive int.
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getViolatedAttachments(@QueryParam("startIndex") int startIndex) {
        logger.debug("Get list of ViolatedAttachment, start index [" + startIndex + "]");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get violated attachment list");
            return Response.status(Status.FORBIDDEN).build();
        }

        final ResultBean result = new ResultBean(PAGE_SIZE);
        // The base URL lets the helper build absolute links for each listed attachment.
        final String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();
        result.addAttachments(fileTypeViolationHelper.getViolatedAttachments(startIndex, PAGE_SIZE, baseUrl));
        // Pagination uses the service's total count of violations, not the size of the page just
        // fetched.
        result.setPagination(startIndex, fileTypeViolationService.getViolatedAttachmentTotalCount());
        result.setIsEvaluationLicense(licenseHelper.isEvaluationLicense());
        logger.debug(result.toString());

        return Response.ok(gson.toJson(result)).build();
    }

    /**
     * Clears stored results so the scanner starts over on its next run.
     */
    @POST
    @Path("/rescan")
    @Produces({MediaType.APPLICATION_JSON})
    public Response rescan() {
        logger.debug("Trigger rescan for file type violation");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to trigger rescan for file type violation");
            return Response.status(Status.FORBIDDEN).build();
        }

        // A rescan request during a running scan is ignored and answered with the current config.
        final boolean isScanRunning = attachmentCheckerConfig.isViolationScanRunning();
        if(isScanRunning) {
            logger.debug("File type violation scanner is running, rescan is not triggered!");
        } else {
        	// Deleting the violations also stops getConfig's evaluation-license branch from
        	// firing, since it needs a count above zero.
        	fileTypeViolationService.deleteAllViolatedAttachments();
            // Forgetting the scanned spaces resets the progress count to zero.
            spaceScannedService.deleteByType(SpaceScannedService.VIOLATION_TYPE);
            // Clearing the completed flag lets getConfig show the scheduled next run again.
            attachmentCheckerConfig.setIsViolationScanCompleted(false);
        }

        return getConfig();
    }
}
