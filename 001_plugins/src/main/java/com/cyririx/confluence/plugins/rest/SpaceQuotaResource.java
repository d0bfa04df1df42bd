/*
 * Serves REST endpoints under /space for the attachment storage quotas of Confluence spaces. Each
 * endpoint reads the current user from AuthenticatedUserThreadLocal, checks a permission and the
 * plugin config, then looks up the Space through SpaceManager and builds a SpaceQuotaBean with
 * QuotaHelper, which Gson turns into the JSON body. Refusals carry localized text from
 * I18nResolver: 403 for missing rights, 400 for an unknown space and 412 when quota usage is not
 * viewable. The two POST endpoints first write through SpaceInfoService or SpaceToUpdateService
 * and only then build the returned bean, and both are blocked in read-only mode.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.ao.service.SpaceToUpdateService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.AlertBannerBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceQuotaBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceQuotaSearchBean;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.QuotaHelper;
import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/space")
public class SpaceQuotaResource {

    /**
     * Message keys resolved through I18nResolver; spaceNotFoundKey is always given the space key
     * as its one argument, while the other keys are resolved with no arguments.
     */
    private static final String spaceNotFoundKey = "com.akeles.acc.error.spaceNotFound";
    private static final String noViewPermissionKey = "com.akeles.acc.error.noViewPermission";
    private static final String noEditPermissionKey = "com.akeles.acc.spaceQuota.noEditPermission";
    private static final String notViewableKey = "com.akeles.acc.spaceQuota.notViewable";

    /**
     * The logger is looked up by a fixed name string rather than by this class, so logging
     * configuration must target that name.
     */
    private static final Logger logger = LoggerFactory
            .getLogger("com.akeles.plugins.acc.rest.SpaceQuotaResource");

    private final AttachmentCheckerConfig config;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;
    private final QuotaHelper quotaHelper;
    private final SpaceInfoService spaceInfoService;
    private final SpaceManager spaceManager;
    private final SpaceToUpdateService spaceToUpdateService;

    @Inject
    public SpaceQuotaResource(AttachmentCheckerConfig config,
                              @ComponentImport I18nResolver i18nResolver,
                              @ComponentImport PermissionManager permissionManager,
                              QuotaHelper quotaHelper,
                              SpaceInfoService spaceInfoService,
                              @ComponentImport SpaceManager spaceManager,
                              SpaceToUpdateService spaceToUpdateService) {
        this.config = config;
        // One Gson per resource instance serializes every response body; the endpoints hand JAX-RS
        // a ready JSON string rather than the bean itself.
        gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
        this.quotaHelper = quotaHelper;
        this.spaceInfoService = spaceInfoService;
        this.spaceManager = spaceManager;
        this.spaceToUpdateService = spaceToUpdateService;
    }

    /**
     * Get the quota status for the space.
     *
     * @param spaceKey the space key
     * @return quota status as JSON
     */
    @GET
    @Path("/{spaceKey}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSpaceQuotaStatus(@PathParam("spaceKey") String spaceKey) {
        logger.debug("Get quota status for space [" + spaceKey + "]");

        // Every no-alert case in this method answers 204 with no body rather than an error status,
        // so a disabled check and an unknown space look the same to the caller.
        if (!config.isQuotaCheckEnabled()) {
            logger.debug("Quota check not enabled, no alert required");
            return Response.noContent().build();
        }

        Space space = spaceManager.getSpace(spaceKey);
        // The space is looked up before the empty-key test; an empty key, an unknown space or a
        // space whose usage is not viewable all yield 204.
        if (StringUtils.isEmpty(spaceKey) || space == null || !config.isQuotaUsageViewableForSpace(spaceKey)) {
            logger.debug("Space quota not viewable, no alert required");
            return Response.noContent().build();
        }

        SpaceQuotaBean quotaBean = quotaHelper.createSpaceQuotaBean(space);
        // An unlimited quota or a green usage colour means the threshold is not reached, so no
        // banner is produced.
        if (quotaBean.getIsQuotaUnlimited() || quotaBean.getQuotaUsageColour().equals("green")) {
            logger.debug("Space quota threshold not reached, no alert required");
            return Response.noContent().build();
        }

        String alertType;
        String alertMessage;

        // Orange maps to a warning banner with the configured alert message; any colour other than
        // green or orange falls through to an error banner with the configured error message.
        if (quotaBean.getQuotaUsageColour().equals("orange")) {
            alertType = "warning";
            alertMessage = config.getQuotaAlertMessage();
        } else {
            alertType = "error";
            alertMessage = config.getQuotaErrorMessage();
        }

        // The banner is returned to any user who reaches this point; the right to view the space
        // quota only travels inside the bean as a flag. The space is fetched again here instead of
        // reusing the earlier lookup.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean hasPermission = config.canViewSpaceQuota(currentUser, spaceManager.getSpace(spaceKey));

        AlertBannerBean alert = new AlertBannerBean(alertType, alertMessage, hasPermission);

        logger.debug("Alert type [" + alert.getType() + "]");
        logger.debug("Alert message [" + alert.getMessage() + "]");
        logger.debug("User [" + currentUser + "] has permission to view space quota? [" + alert.hasViewSpaceQuotaPermission() + "]");

        return Response.ok(gson.toJson(alert)).build();
    }

    /**
     * List the quotas for all spaces.
     *
     * @param startIndex the index of the first space to list
     * @return a paged list of spaces
     */
    @GET
    @Path("/quota")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listSpaceQuotas(@QueryParam("start") int startIndex) {
        logger.debug("Get space quota with start index [" + startIndex + "]");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // Only Confluence administrators may list quotas, and this check runs before the config
        // check, so a non-admin gets 403 even when viewing is disabled.
        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("["  + currentUser + "] does not have admin permission to get space quota");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noViewPermissionKey)).build();
        }

        if (!config.isQuotaUsageViewable()) {
            logger.debug("Space quota not viewable, unable to get space quota");
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(i18nResolver.getText(notViewableKey)).build();
        }

        List<SpaceQuotaBean> spaceQuotas = new ArrayList<>();
        int totalSpaces = spaceInfoService.getSpaceCount();
        // A missing start parameter binds to 0 for the primitive int. A negative start skips the
        // listing and returns an empty list while totalSpaces stays the full count, e.g. start=-1
        // with 30 spaces gives total 30 and no entries.
        if (startIndex >= 0) {
            spaceQuotas = quotaHelper.listSpaceQuotas(startIndex);
        }

        SpaceQuotaSearchBean searchResult = new SpaceQuotaSearchBean(totalSpaces, spaceQuotas);
        logger.debug(searchResult.toString());

        return Response.ok(gson.toJson(searchResult)).build();
    }

    /**
     * Returns the space quota for the given space.
     *
     * @param spaceKey the space key
     * @return space quota as JSON
     */
    @GET
    @Path("/{spaceKey}/quota")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getQuotaForSpace(@PathParam("spaceKey") String spaceKey) {
        logger.debug("Get quota for space [" + spaceKey + "]");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Permission is checked against the looked-up space before the existence check, so the
        // answer for an unknown key depends on how canViewSpaceQuota handles a null space.
        boolean hasPermission = config.canViewSpaceQuota(currentUser, spaceManager.getSpace(spaceKey));

        if (!hasPermission) {
            logger.debug("["  + currentUser + "] does not have permission to get quota for space [" + spaceKey + "]");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noViewPermissionKey)).build();
        }

        Space space = spaceManager.getSpace(spaceKey);
        if (StringUtils.isEmpty(spaceKey) || space == null) {
            logger.debug("Space not found! Unable to get space quota for space key [" + spaceKey + "]");
            return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver.getText(spaceNotFoundKey, spaceKey)).build();
        }

        // An existing space whose quota usage is not viewable answers 412 with the not-viewable
        // message.
        if (!config.isQuotaUsageViewableForSpace(spaceKey)) {
            logger.debug("Space quota not viewable, unable to get space quota");
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(i18nResolver.getText(notViewableKey)).build();
        }

        SpaceQuotaBean quotaResult = quotaHelper.createSpaceQuotaBean(space);

        return Response.ok(gson.toJson(quotaResult)).build();
    }

    /**
     * Set the quota to the specified amount for the given space.
     *
     * @param spaceKey       the space key
     * @return space quota as JSON
     */
    @POST
    @Path("/{spaceKey}/quota")
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessBlocked
    public Response setQuotaForSpace(@PathParam("spaceKey") String spaceKey,
                                     @QueryParam("quotaAllocated") String newQuotaAllocated) {
        logger.debug("Set quota for space [" + spaceKey + "]");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Setting a quota needs Confluence administrator rights; a space administrator alone is
        // refused with the no-edit message.
        boolean isAdmin = permissionManager.isConfluenceAdministrator(currentUser);

        if (!isAdmin) {
            logger.debug("["  + currentUser + "] does not have admin permission to set quota for space [" + spaceKey + "]");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noEditPermissionKey)).build();
        }

        Space space = spaceManager.getSpace(spaceKey);

        if (StringUtils.isEmpty(spaceKey) || space == null) {
            logger.debug("Space not found! Unable to set space quota for space key [" + spaceKey + "]");
            return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver.getText(spaceNotFoundKey, spaceKey)).build();
        }

        // A quota can only be set for spaces whose usage is viewable, the same 412 rule the GET
        // endpoint applies.
        if (!config.isQuotaUsageViewableForSpace(spaceKey)) {
            logger.debug("Space quota not viewable, unable to set space quota");
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(i18nResolver.getText(notViewableKey)).build();
        }

        logger.debug("New quota allocated [" + newQuotaAllocated + "]");

        // The configured unit is handed to convertToBytes together with the normalized value.
        String defaultStorageUnit = config.getUnit();
        // Stays -1 when no quota value is given
        long newQuotaAllocatedInBytes = -1;
        // A missing or blank quotaAllocated is stored as -1, not rejected. If convertToBytes yields text
        // that is not a whole number, Long.parseLong throws NumberFormatException.
        String normalizedQuotaStr = AttachmentCheckerHelper.sanitizeNumber(newQuotaAllocated);
        // Only a non-empty result of sanitizeNumber is converted; convertToBytes combines it with
        // the configured unit and the text it returns is parsed as the byte count.
        if (!StringUtils.isEmpty(normalizedQuotaStr)) {
            newQuotaAllocatedInBytes = Long.parseLong(AttachmentCheckerHelper.convertToBytes(normalizedQuotaStr, defaultStorageUnit));
        }

        // The byte count, or -1 when no value was given, is stored first, and the bean is rebuilt
        // from the space afterwards so the response is produced after the write.
        spaceInfoService.setSpaceQuota(spaceKey, newQuotaAllocatedInBytes);
        SpaceQuotaBean quotaResult = quotaHelper.createSpaceQuotaBean(space);

        return Response.ok(gson.toJson(quotaResult)).build();
    }

    /**
     * Add a space to the queue to be updated.
     *
     * @param spaceKey the space key
     * @return space quota as JSON
     */
    @POST
    @Path("/{spaceKey}/queue")
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessBlocked
    public Response addSpaceToQueue(@PathParam("spaceKey") String spaceKey) {
        logger.debug("Add space to queue [" + spaceKey + "]");

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Either a Confluence administrator or a holder of ADMINISTER on this space may queue it,
        // a wider rule than setQuotaForSpace, which accepts Confluence administrators only.
        boolean isAdmin = permissionManager.isConfluenceAdministrator(currentUser) ||
                permissionManager.hasPermission(currentUser, Permission.ADMINISTER, spaceManager.getSpace(spaceKey));

        if (!isAdmin) {
            logger.debug("["  + currentUser + "] does not have admin permission to add space to queue [" + spaceKey + "]");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(noEditPermissionKey)).build();
        }

        Space space = spaceManager.getSpace(spaceKey);

        // Unlike the quota endpoints, queuing does not check whether quota usage is viewable for
        // the space.
        if (StringUtils.isEmpty(spaceKey) || space == null) {
            logger.debug("Space not found! Unable to add space to queue for space key [" + spaceKey + "]");
            return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver.getText(spaceNotFoundKey, spaceKey)).build();
        }

        // The space key is only queued here and the current quota bean is returned straight away;
        // this method does no work on the queue itself.
        spaceToUpdateService.addToQueue(spaceKey);
        SpaceQuotaBean quotaResult = quotaHelper.createSpaceQuotaBean(space);

        return Response.ok(gson.toJson(quotaResult)).build();
    }

}
