/*
 * REST endpoints under /config that expose plugin settings and per-space attachment download logs.
 * Extension and scanner queries read straight from AttachmentCheckerConfig, and the full
 * extensions list requires a Confluence administrator. The attachment log read and purge endpoints
 * accept either a Confluence administrator or a user holding SETSPACEPERMISSIONS on that space.
 * isValid combines the space's filter mode with SpacePermissionService.hasPermission to report
 * whether the space is accepted under that mode. Responses are JSON strings built with Gson or
 * org.json, except the scanner endpoint, which returns plain text.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.AttachmentLogs;
import com.cyririx.confluence.plugins.ao.service.AttachmentLogsService;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.ExtensionBean;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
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
import jakarta.ws.rs.core.Response.Status;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config")
public class AttachmentCheckerConfigRestResource {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.AttachmentCheckerConfigRestResource");

    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final Gson gson;
    private final PermissionManager permissionManager;
    private final SpaceFilterModeService spaceFilterModeService;
    private final SpacePermissionService spacePermissionService;
    private final AttachmentLogsService attachmentLogsService;
    private final SpacePermissionManager spacePermissionManager;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    @Inject
    public AttachmentCheckerConfigRestResource(AttachmentCheckerConfig attachmentCheckerConfig,
                                               @ComponentImport PermissionManager permissionManager,
                                               SpacePermissionService spacePermissionService,
                                               SpaceFilterModeService spaceFilterModeService,
                                               AttachmentLogsService attachmentLogsService,
                                               PageManager pageManager,
                                               @ComponentImport SpacePermissionManager spacePermissionManager,
                                               @ComponentImport SpaceManager spaceManager) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        // One default-configured Gson instance is shared by every endpoint of this resource.
        this.gson = new Gson();
        this.permissionManager = permissionManager;
        this.spacePermissionService = spacePermissionService;
        this.spaceFilterModeService = spaceFilterModeService;
        this.attachmentLogsService = attachmentLogsService;
        this.pageManager = pageManager;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceManager = spaceManager;
    }

    @GET
    @Path("/extension")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExtension(@QueryParam("extension") String extension) {
        logger.debug("Get extensions associated with [" + extension + "]");

        ExtensionBean extensionBean = new ExtensionBean(extension, 
                attachmentCheckerConfig.getAssociatedExtensions(extension));

        return Response.ok(gson.toJson(extensionBean)).build();
    }

    @GET
    @Path("/extensions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExtensions() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        logger.debug("Get extensions with user [" + user + "]");

        // Non-administrators get 401 with a text message instead of the list.
        if (!permissionManager.isConfluenceAdministrator(user)) {
            return Response.status(Status.UNAUTHORIZED)
                    .entity("You do not have permission to view this.").build();
        }

        // The raw configured extensions are converted to beans first, so the JSON has the bean
        // shape rather than the stored form.
        List<?> extensions = attachmentCheckerConfig.buildExtensionBeans(
                attachmentCheckerConfig.getExtensions());

        logger.debug("Extensions count [" + extensions.size() + "]");

        return Response.ok(gson.toJson(extensions)).build();
    }

    @GET
    @Path("/scanner")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getScannerDetected() {
        // Returned as text/plain exactly as the config reports it, with no JSON wrapping.
        String scannerDetected = attachmentCheckerConfig.getScannerDetected();

        logger.debug("Scanner detected [" + scannerDetected + "]");

        return Response.ok(scannerDetected).build();
    }

    @GET
    @Path("/attachmentLogs/{spaceKey}")
    public Response getAttachmentLogs(@PathParam("spaceKey") String spaceKey) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Space space = spaceManager.getSpace(spaceKey);
        // Either condition is enough: a Confluence administrator passes, and so does a user with
        // SETSPACEPERMISSIONS on the space looked up by key.
        if (!permissionManager.isConfluenceAdministrator(user) &&
            !spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
            return Response.status(Status.UNAUTHORIZED)
                .entity("You are not authorised to view this").build();
        }

        JSONArray attachmentLogsArray = new JSONArray();
        List<AttachmentLogs> attachmentLogs = attachmentLogsService.getAttachmentLogs(spaceKey);

        try {
            for (AttachmentLogs a : attachmentLogs) {
                JSONObject obj = new JSONObject();

                // Each log row becomes an object keyed by display labels, including "Date Time"
                // with a space. A page id stored as text is parsed to a long; a page that no
                // longer exists shows "Page not found", and the user key is turned into a name
                // through SpacePermissionService.
                String pageTitle = "Page not found";
                Page page = pageManager.getPage(Long.parseLong(a.getPageId()));
                if (page != null) {
                    pageTitle = page.getTitle();
                }

                obj.put("Page", pageTitle);
                obj.put("Attachment", a.getAttachmentId());
                obj.put("User", spacePermissionService.getUserName(a.getUserKey()));
                obj.put("Date Time", a.getDownloadTime());
                attachmentLogsArray.put(obj);
            }
        } catch (JSONException e) {
            logger.error("JSON Error", e);
        }

        return Response.ok(attachmentLogsArray.toString()).build();
    }

    @POST
    @Path("/attachmentLogs/purge/{spaceKey}")
    public Response purgeAttachmentLogs(@PathParam("spaceKey") String spaceKey) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Space space = spaceManager.getSpace(spaceKey);
        if (!permissionManager.isConfluenceAdministrator(user) &&
            !spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
            return Response.status(Status.UNAUTHORIZED)
                .entity("You are not authorised to perform this action").build();
        }

        // Uses the same admin-or-space-permission rule as the read endpoint and answers with an
        // empty 200.
        attachmentLogsService.purgeAttachmentLogs(spaceKey);
        return Response.ok().build();
    }

    @GET
    @Path("/isValid/{spaceKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isValid(@PathParam("spaceKey") String spaceKey) {
        // Starts as true, so a mode other than "denylist" or "allowlist" always reports valid.
        boolean isValid = true;
        JSONObject obj = new JSONObject();

        try {
            String spaceFilterMode = spaceFilterModeService.getFilterMode(spaceKey);

            // && binds tighter than ||, so this reads (denylist and hasPermission) or (allowlist
            // and not hasPermission). Example: denylist with hasPermission true gives false;
            // allowlist with hasPermission true stays true.
            if (spaceFilterMode.equals("denylist") && spacePermissionService.hasPermission(spaceKey)
                || spaceFilterMode.equals("allowlist") && !spacePermissionService.hasPermission(spaceKey)) {
                isValid = false;
            }
            obj.put("isValid", isValid);
            logger.debug("User has permission [" + isValid + "]");
        } catch (JSONException e) {
            logger.error("Error putting values to JSON Object", e);
        }

        // If putting the value failed, the caller receives an empty object "{}".
        return Response.ok(obj.toString()).build();
    }
}
