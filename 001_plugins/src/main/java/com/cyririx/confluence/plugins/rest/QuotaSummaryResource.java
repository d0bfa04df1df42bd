/*
 * REST resource under /quota-summary that lets Confluence administrators read and change the
 * attachment quota settings, view a paged list of space quotas, and flag all spaces for
 * recalculation. Every endpoint first checks that the thread-local user is a Confluence
 * administrator and otherwise answers 403 with a localized message. The config read combines
 * stored settings from AttachmentCheckerConfig, space counts from SpaceInfoService and formatted
 * times from DateHelper into a QuotaConfigBean serialized with Gson. Both POST endpoints end by
 * calling getConfig, so the client always receives the refreshed state. Space lists come from
 * QuotaHelper, either as a filtered search paged in memory or as a page fetched by position.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.OptionBean;
import com.cyririx.confluence.plugins.rest.beans.QuotaConfigBean;
import com.cyririx.confluence.plugins.rest.beans.ResultBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledJobBean;
import com.cyririx.confluence.plugins.rest.beans.ScheduledTimeBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceQuotaBean;
import com.cyririx.confluence.plugins.scheduler.JobScheduler;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.cyririx.confluence.plugins.utils.QuotaHelper;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/quota-summary")
public class QuotaSummaryResource {
    /**
     * Resource-bundle keys: the update-denied text is shared by updateConfig and recalculate, the
     * view-denied text by the two GET endpoints, and the not-recorded text is the fallback for
     * missing timestamps and durations.
     */
    private static final String permissionDeniedUpdateKey = "com.akeles.acc.config.error.update.permissionDenied";
    private static final String noViewPermissionKey = "com.akeles.acc.error.noViewPermission";
    private static final String dateNotRecordedKey = "com.akeles.acc.date.notRecorded";
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.QuotaSummaryResource");
    /**
     * Built once per resource instance; every endpoint returns the bean as a JSON string produced
     * here.
     */
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;
    private final AttachmentCheckerConfig config;
    private final QuotaHelper quotaHelper;
    private final SpaceInfoService spaceInfoService;
    private final JobScheduler jobScheduler;
    private final DateHelper dateHelper;

    /**
     * The two ComponentImport parameters are services imported from the host application; the
     * others are components of this plugin.
     */
    @Inject
    public QuotaSummaryResource(final AttachmentCheckerConfig config,
                                final DateHelper dateHelper,
                                @ComponentImport final I18nResolver i18nResolver,
                                final JobScheduler jobScheduler,
                                @ComponentImport final PermissionManager permissionManager,
                                final QuotaHelper quotaHelper,
                                final SpaceInfoService spaceInfoService) {
        this.config = config;
        this.dateHelper = dateHelper;

        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.jobScheduler = jobScheduler;
        this.permissionManager = permissionManager;
        this.quotaHelper = quotaHelper;
        this.spaceInfoService = spaceInfoService;

    }

    /**
     * Returns the quota defaults, the enabled flag and the job schedule and progress, and is also
     * the response body of both POST endpoints.
     */
    @GET
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {
        logger.debug("Get quota summary config");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // The check runs before any config is read, so non-administrators learn nothing about the
        // settings.
        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("[" + currentUser + "] does not have admin permission to get quota summary config");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noViewPermissionKey)).build();
        }

        // A stored default quota of 0 means unlimited, so the text becomes the localized unlimited
        // label instead of a size formatted to 2 decimals in the saved unit.
        long quotaAllocated = config.getDefaultQuotaAllocated();
        boolean unlimitedDefaultQuota = quotaAllocated == 0;
        String quotaUnit = config.getUnit();
        String quotaText = unlimitedDefaultQuota ? i18nResolver.getText("com.akeles.acc.config.common.unlimited") : AttachmentCheckerHelper.formatSizeInUnit(quotaAllocated, quotaUnit, 2);

        // The personal quota follows the same 0-means-unlimited rule but keeps its own unit.
        long personalQuotaAllocated = config.getDefaultPersonalQuotaAllocated();
        boolean unlimitedPersonalQuota = personalQuotaAllocated == 0;
        String personalQuotaUnit = config.getDefaultPersonalQuotaUnit();
        String personalQuotaText = unlimitedPersonalQuota ? i18nResolver.getText("com.akeles.acc.config.common.unlimited") : AttachmentCheckerHelper.formatSizeInUnit(personalQuotaAllocated, personalQuotaUnit, 2);

        ScheduledJobBean scheduledJobBean = getScheduledJobBean();

        QuotaConfigBean quotaConfigBean = new QuotaConfigBean(config.isQuotaCheckEnabled(), unlimitedDefaultQuota, quotaText, quotaUnit, scheduledJobBean);
        quotaConfigBean.setPersonalQuota(unlimitedPersonalQuota, personalQuotaText, personalQuotaUnit);

        logger.debug(quotaConfigBean.toString());

        return Response.ok(gson.toJson(quotaConfigBean)).build();
    }

    /**
     * Assembles schedule, progress, last-run and next-run details; when the job is running and no
     * end time is recorded, all time fields show an in-progress label instead.
     */
    @NotNull
    private ScheduledJobBean getScheduledJobBean() {
        ScheduledJobBean scheduledJobBean = new ScheduledJobBean();
        String startTimeHour = config.getJobStartHour();
        String startTimeMinute = config.getJobStartMinute();
        String startTimeAmPm = config.getJobStartAmPm();
        String endTimeHour = config.getJobEndHour();
        String endTimeMinute = config.getJobEndMinute();
        String endTimeAmPm = config.getJobEndAmPm();

        // An empty start hour means no schedule was saved; start and end are then left unset on
        // the bean, though the scheduled-time text is still formatted. getJobStartHour must not
        // return null, since isEmpty is called on it.
        boolean scheduled = !startTimeHour.isEmpty();
        if (scheduled) {
            scheduledJobBean.setStartTime(startTimeHour, startTimeMinute, startTimeAmPm);
            scheduledJobBean.setEndTime(endTimeHour, endTimeMinute, endTimeAmPm);
        }
        scheduledJobBean.setScheduledTime(dateHelper.formatScheduledTime(
                startTimeHour, startTimeMinute, startTimeAmPm, endTimeHour, endTimeMinute, endTimeAmPm, i18nResolver.getText("com.akeles.acc.untilAllSpacesAreCalculated")));
        String recalculationInterval = config.getQuotaRecalculationInterval();
        // The label is looked up by appending the stored interval value to a key prefix, while the
        // raw value is kept as the option value.
        scheduledJobBean.setInterval(new OptionBean(i18nResolver.getText("com.akeles.acc.interval." + recalculationInterval), recalculationInterval));

        int totalSpaceCount = spaceInfoService.getSpaceCount();
        int recalculatedSpaces = spaceInfoService.getSpaceInfoRecalculatedCount();
        boolean isJobRunning = config.isJobRunning();
        boolean isSetupCompleted = config.isQuotaSetupCompleted();
        // Calculation counts as complete only when the calculated count equals the total exactly,
        // so a space added after a run makes it incomplete again.
        boolean isCalculationCompleted = spaceInfoService.getSpaceInfoCalculatedCount() == totalSpaceCount;
        // Recalculation mode applies once any space has been recalculated or is still pending. For
        // example, 3 recalculated of 10 gives the recalculation status with progress 3/10;
        // otherwise progress uses the not-purged count against the same total.
        boolean isRecalculation = recalculatedSpaces > 0 || spaceInfoService.getSpaceInfoPendingRecalculationCount() > 0;

        logger.debug("Is quota setup completed? [" + isSetupCompleted + "]");
        logger.debug("Is quota calculation completed? [" + isCalculationCompleted + "]");
        String status;
        int spaceProcessedCount;
        int totalSpaceCountForProgress;
        if (isRecalculation) {
            status = i18nResolver.getText("com.akeles.acc.recalculationStatus.spaceCount", recalculatedSpaces, totalSpaceCount);
            spaceProcessedCount = recalculatedSpaces;
            totalSpaceCountForProgress = totalSpaceCount;
        }
        else {
            int processedSpaces = spaceInfoService.getSpaceInfoNotPurgedCount();
            status = i18nResolver.getText("com.akeles.acc.calculationStatus.spaceCount", processedSpaces, totalSpaceCount);
            spaceProcessedCount = processedSpaces;
            totalSpaceCountForProgress = totalSpaceCount;
        }
        scheduledJobBean.setStatus(status, spaceProcessedCount, totalSpaceCountForProgress);

        // An end time of 0 is treated below as a run that has not finished or was never recorded.
        Long startDate = config.getQuotaCalculationStartTime();
        Long endDate = config.getQuotaCalculationEndTime();
        String runTime = dateHelper.formatTimestamp(startDate, i18nResolver.getText(dateNotRecordedKey));
        String endTime = dateHelper.formatTimestamp(endDate, i18nResolver.getText(dateNotRecordedKey));
        String duration = dateHelper.formatDuration(startDate, endDate, i18nResolver.getText(dateNotRecordedKey));
        String nextRunOnDayTime = "-";
        String scheduledTimeText = "-";

        // If job is running, display "calculation in progress" instead of timestamp and duration.
        if (isJobRunning && config.getQuotaCalculationEndTime() == 0) {
            // The in-progress label differs between a first calculation and a recalculation, using
            // the same mode decided above.
            String progressDate = isRecalculation ? i18nResolver.getText("com.akeles.acc.recalculationInProgress") : i18nResolver.getText("com.akeles.acc.calculationInProgress");

            runTime = progressDate;
            endTime = progressDate;
            duration = progressDate;
            nextRunOnDayTime = progressDate;
            scheduledTimeText = progressDate;
        }
        else if (scheduled) {
            // The daily start time is turned into a calendar and formatted, with "-" as fallback;
            // it also serves as the next-run text when no exact date can be shown.
            nextRunOnDayTime = dateHelper.formatCalendar(DateHelper.toCalendar(startTimeHour, startTimeMinute, startTimeAmPm), "-");

            // Date after $monthsInterval months from the end of the last run, at the scheduled start time
            Calendar calendar = DateHelper.getNextRunCalendar(endDate, config.getMonthsInterval(),
                    DateHelper.toHourOfDay(startTimeHour, startTimeAmPm), DateHelper.toMinute(startTimeMinute));
            // Show that date only if the last calculation finished and it is not yet in the past
            if (isSetupCompleted && isCalculationCompleted && (endDate != 0) && !(calendar.before(Calendar.getInstance()))) {
                // For example, a last run that ended in a month whose computed next date is still
                // ahead shows that full date and time here.
                scheduledTimeText = dateHelper.formatDateTime(calendar.getTime(), "-");
            }
            else {
                // Falls back to the daily start time when setup or calculation is incomplete, no
                // end time exists, or the computed date is already past.
                scheduledTimeText = nextRunOnDayTime;
            }
        }

        // When no schedule exists and the job is idle, both next-run fields stay "-" while the
        // last-run fields still carry the formatted timestamps or fallback text.
        scheduledJobBean.setLastRunDetails(runTime, endTime, duration);
        scheduledJobBean.setNextRunDetails(scheduledTimeText, nextRunOnDayTime);
        scheduledJobBean.setJobStatus(scheduled, isJobRunning);
        return scheduledJobBean;
    }

    /**
     * Applies at most one change per request, chosen by the first non-null field in this order:
     * quota check, default quota, personal quota, schedule, interval; later fields are ignored. If
     * all are null nothing is saved and the current config is returned. Blocked while the site is
     * in read-only access mode.
     */
    @POST
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessBlocked
    public Response updateConfig(QuotaConfigBean quotaConfigBean) {
        logger.debug("Update quota summary config");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("[" + currentUser + "] does not have admin permission to edit quota summary config");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(permissionDeniedUpdateKey)).build();
        }

        String quotaCheck = quotaConfigBean.getQuotaCheck();
        String defaultQuotaAllocated = quotaConfigBean.getQuotaAllocated();
        String defaultPersonalQuotaAllocated = quotaConfigBean.getPersonalQuotaAllocated();
        ScheduledJobBean scheduledJobBean = quotaConfigBean.getScheduledJob();
        String quotaRecalculationInterval = quotaConfigBean.getQuotaRecalculationInterval();

        // Turning the quota check on or off is refused with 412 until the quota setup has
        // completed.
        if (quotaCheck != null) {
            if (!config.isQuotaSetupCompleted()) {
                return Response.status(Response.Status.PRECONDITION_FAILED).entity(i18nResolver.getText("com.akeles.acc.error.quotaSetupIncomplete")).build();
            }
            logger.debug("Update quotaCheck [" + quotaCheck + "]");
            config.setQuotaCheck(quotaCheck);
        }
        else if (defaultQuotaAllocated != null) {
            String defaultQuotaUnit = quotaConfigBean.getQuotaUnit();
            logger.debug("Update quotaAllocated [" + defaultQuotaAllocated + "] unit [" + defaultQuotaUnit + "]");

            // Sanitizing may leave an empty string, which becomes "0"; since 0 means unlimited, an
            // empty or non-numeric entry clears the default quota. For example, "" becomes "0", is
            // stored as 0 bytes and is shown as unlimited.
            defaultQuotaAllocated = AttachmentCheckerHelper.sanitizeNumber(defaultQuotaAllocated);
            defaultQuotaAllocated = defaultQuotaAllocated.isEmpty() ? "0" : defaultQuotaAllocated;
            // The amount is stored in bytes, and the unit is saved next to it so getConfig can
            // format it back in the unit the admin chose.
            String bytes = AttachmentCheckerHelper.convertToBytes(defaultQuotaAllocated, defaultQuotaUnit);
            config.saveDefaultQuotaSettings(bytes, defaultQuotaUnit);
        }
        else if (defaultPersonalQuotaAllocated != null) {
            String personalQuotaUnit = quotaConfigBean.getPersonalQuotaUnit();
            logger.debug("Update personalQuotaAllocated [" + defaultPersonalQuotaAllocated + "] unit [" + personalQuotaUnit + "]");

            // Same sanitizing and empty-to-"0" rule as the default quota, so an empty entry makes
            // the personal quota unlimited.
            defaultPersonalQuotaAllocated = AttachmentCheckerHelper.sanitizeNumber(defaultPersonalQuotaAllocated);
            defaultPersonalQuotaAllocated = defaultPersonalQuotaAllocated.isEmpty() ? "0" : defaultPersonalQuotaAllocated;
            String personalQuotaBytes = AttachmentCheckerHelper.convertToBytes(defaultPersonalQuotaAllocated, personalQuotaUnit);
            config.savePersonalQuotaSettings(personalQuotaBytes, personalQuotaUnit);
        }
        else if (scheduledJobBean != null) {
            // Schedule changes are refused with 412 while the calculation job is running, so a
            // running job is never rescheduled underneath itself.
            if (config.isJobRunning()) {
                return Response.status(Response.Status.PRECONDITION_FAILED).entity(i18nResolver.getText("com.akeles.acc.error.quotaJobIsRunning")).build();
            }
            ScheduledTimeBean startTime = scheduledJobBean.getStartTime();
            ScheduledTimeBean endTime = scheduledJobBean.getEndTime();
            logger.debug("Update quotaCalculationJobStartTime [" + startTime + "]");
            logger.debug("Update quotaCalculationJobEndTime [" + endTime + "]");

            // Both start and end times must be present in the request, because their fields are
            // read here without null checks.
            config.saveQuotaJobSchedule(
                    startTime.getHour(), startTime.getMinute(), startTime.getAmPm(),
                    endTime.getHour(), endTime.getMinute(), endTime.getAmPm());
            // Now build our scheduled job
            Calendar startTimeCalendar = DateHelper.toCalendar(startTime.getHour(), startTime.getMinute(), startTime.getAmPm());

            // Only the start time drives the scheduled job; the end time is only stored and later
            // read back for display.
            jobScheduler.scheduleCalculateAttachmentJob(startTimeCalendar.getTime());
        }
        else if (quotaRecalculationInterval != null) {
            logger.debug("Update quotaRecalculationInterval [" + quotaRecalculationInterval + "]");
            config.setQuotaRecalculationInterval(quotaRecalculationInterval);
        }

        // Rebuilding the config through getConfig means the response shows the stored values after
        // the update and repeats the admin check.
        return getConfig();
    }

    /**
     * Returns one page of space quotas, 50 entries per page. A missing startIndex binds to 0, and
     * a negative one yields an empty list with total 0. Any non-empty filter switches to the
     * search path, where the full match set is loaded and paged in memory; otherwise QuotaHelper
     * fetches the page for that position and the total is the stored space-info count.
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceQuotaList(
            @QueryParam("startIndex") int position,
            @QueryParam("query") @DefaultValue("") String query,
            @QueryParam("allocation") @DefaultValue("") String allocation,
            @QueryParam("usage") @DefaultValue("") String usage,
            @QueryParam("spaceType") @DefaultValue("") String spaceType
    ) {
        logger.debug("Get space quota list, start index [" + position + "]");
        logger.debug("Query [" + query + "]");
        logger.debug("Allocation [" + allocation + "]");
        logger.debug("Usage [" + usage + "]");
        logger.debug("Space type [" + spaceType + "]");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("[" + currentUser + "] does not have admin permission to get space quota list");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noViewPermissionKey)).build();
        }

        // The page size of 50 here matches the size used by paginate and by the threshold check
        // below.
        ResultBean resultBean = new ResultBean(50);

        List<SpaceQuotaBean> spaceQuotaList = new ArrayList<>();
        int totalSize = 0;

        // Filters count as present if any one of the four parameters is non-empty; they all
        // default to "" so none is null.
        boolean searchParamsExist = !(query.isEmpty() && allocation.isEmpty() && usage.isEmpty() && spaceType.isEmpty());
        if (position >= 0) {
            if (searchParamsExist) {
                spaceQuotaList = quotaHelper.searchSpaceQuotas(query, allocation, usage, spaceType);
                totalSize = spaceQuotaList.size();

                // With 50 or fewer matches the whole list is returned unchanged, even when
                // position is past 0.
                if (totalSize > 50) {
                    // Paginate
                    spaceQuotaList = paginate(position, spaceQuotaList);
                }
            }
            else {
                spaceQuotaList = quotaHelper.listSpaceQuotas(position);
                totalSize = spaceInfoService.getSpaceInfoCount();
            }
        }

        // The requested position is echoed back even when it lies beyond the results, so the
        // client can tell that the page came back empty.
        resultBean.setPagination(position, totalSize);
        resultBean.addSpaceQuotaBeanList(spaceQuotaList);

        logger.debug(resultBean.toString());

        return Response.ok(gson.toJson(resultBean)).build();
    }

    /**
     * Returns up to 50 entries starting at position, with the end index clamped to the list size.
     * For example, 120 matches at position 100 give toIndex 150 clamped to 120, so entries 100 to
     * 119 are returned. A position at or past the size returns a new empty list, and the result
     * otherwise is a subList view backed by the search list.
     */
    private List<SpaceQuotaBean> paginate(int position, @NotNull List<SpaceQuotaBean> spaceQuotaList) {
        int toIndex = position + 50;
        toIndex = toIndex > spaceQuotaList.size() ? spaceQuotaList.size() : toIndex;

        if (position <= spaceQuotaList.size() - 1) {
            try {
                spaceQuotaList = spaceQuotaList.subList(position, toIndex);
            }
            catch (IndexOutOfBoundsException e) {
                logger.error("Index out of bound when getting sublist of SpaceQuotaBean", e);
            }
        }
        else {
            spaceQuotaList = new ArrayList<>();
        }
        return spaceQuotaList;
    }

    /**
     * Only flags every space as pending recalculation and computes nothing itself. Like
     * updateConfig it is blocked in read-only mode and answers with getConfig, so the returned
     * status is read after the flags are set.
     */
    @POST
    @Path("/recalculate")
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessBlocked
    public Response recalculate() {

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("[" + currentUser + "] does not have admin permission to trigger recalculation");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(permissionDeniedUpdateKey)).build();
        }

        spaceInfoService.markAllPendingRecalculation();
        return getConfig();
    }
}
