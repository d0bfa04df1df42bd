/*
 * Provides one administrator-only POST endpoint that switches the virus-scanning-comment dark
 * feature on or off through AttachmentCheckerConfig. Other users get 403 with a localized
 * no-permission message as the body.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/dark-feature")
public class DarkFeatureResource {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest."+ DarkFeatureResource.class.getSimpleName());
    /**
     * The i18n key resolved into the 403 body.
     */
    private final static String NO_PERMISSION_KEY = "com.akeles.acc.error.noPermission";

    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;

    @Autowired
    public DarkFeatureResource(final AttachmentCheckerConfig attachmentCheckerConfig,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport PermissionManager permissionManager) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
    }

    @POST
    @Path("/virus-scanning-comment")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateVirusScanningComment(@QueryParam("enable") boolean enable) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to enable/disable virus scanning comment");
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText(NO_PERMISSION_KEY)).build();
        }

        logger.debug("Update isVirusScanningCommentEnabled [" + enable + "]");

        // The request value is written to the config through setDarkFeatures.
        attachmentCheckerConfig.setDarkFeatures(enable);

        // The response reports the flag read back from the config after the write, not the request
        // value, so the caller sees the state the config actually holds.
        return Response.ok(attachmentCheckerConfig.isVirusScanningCommentEnabled()).build();
    }
}
