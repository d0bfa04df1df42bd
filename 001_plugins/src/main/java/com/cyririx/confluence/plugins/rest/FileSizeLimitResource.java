/*
 * Serves the file size limit configuration under /config/file-size-limit. A POST on the root
 * stores the file size check setting in AttachmentCheckerConfig. The /{groupId} and
 * /{groupId}/{id} routes read, add, update and delete FileSizeLimitBean rows through
 * FileSizeLimitService. Add and update normalize the extension to a leading dot, look up its MIME
 * type with FileTypeHelper, and let the service's Result choose between 200 and 400 with an
 * ErrorCollection. A single no-cache CacheControl built in the constructor is attached to the list
 * response and to the 400 responses.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.service.FileSizeLimitService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("/config/file-size-limit")
public class FileSizeLimitResource {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest."+ FileSizeLimitResource.class.getSimpleName());

    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final FileSizeLimitService fileSizeLimitService;
    private final PermissionManager permissionManager;
    /**
     * Built once and shared; setNoCache adds Cache-Control: no-cache, so clients revalidate a
     * group's list instead of reusing a copy from before an edit.
     */
    private final CacheControl cacheControl;
    
    @Inject
    public FileSizeLimitResource(final AttachmentCheckerConfig attachmentCheckerConfig,
                                 FileSizeLimitService fileSizeLimitService,
                                 @ComponentImport PermissionManager permissionManager) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.fileSizeLimitService = fileSizeLimitService;
        this.permissionManager = permissionManager;

        this.cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
    }
    
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateFileSizeCheck(@QueryParam("fileSizeCheck") String fileSizeCheck) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to update config");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        logger.debug("Update fileSizeCheck [" + fileSizeCheck + "]");

        attachmentCheckerConfig.setFileSizeCheck(fileSizeCheck);

        return Response.ok(attachmentCheckerConfig.isFileSizeCheckEnabled()).build();
    }
    
    @GET
    @Path("/{groupId}")
    public Response getFileSizeLimit(@PathParam("groupId") int groupId) {
        logger.debug("Get file size limit for group id [" + groupId + "]");

        return Response.ok(fileSizeLimitService.getFileSizeLimitBeans(groupId)).cacheControl(cacheControl).build();
    }

    @POST
    @Path("/{groupId}")
    public Response addFileSizeLimit(@PathParam("groupId") int groupId,
                                     @Context HttpServletRequest request,
                                     FileSizeLimitBean bean) {
        // Non-administrators get 401 with no body.
        logger.debug("Add file size limit for group id [" + groupId + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to add file size limit");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final String extension = bean.getExtension();

        // Adds the leading dot that the MIME lookup and the service receive: "pdf" becomes ".pdf",
        // ".pdf" stays unchanged, and null or "" pass through as they are.
        if (extension != null && !extension.isEmpty() && !extension.startsWith(".")) {
            bean.setExtension("." + extension);
        }

        String mimeType = FileTypeHelper.getMimeTypeForExtension(bean.getExtension());
        logger.debug("Extension [" + extension + "] mime type [" + mimeType + "]");
        logger.debug("Size limit [" + bean.getSizeLimit() + "]");
        logger.debug("Size unit [" + bean.getSizeUnit() + "]");

        // When the result is valid, the 200 body echoes the request bean including the normalized
        // extension; otherwise the service's errors are wrapped in a 400 response.
        Result result = fileSizeLimitService.addFileSizeLimit(groupId, bean, mimeType);

        if (result.isValid()) {
            return Response.ok(bean).build();
        }

        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorCollection(result.getErrors()))
                .cacheControl(cacheControl)
                .build();
    }

    @PUT
    @Path("/{groupId}/{id}")
    public Response updateFileSizeLimit(@PathParam("groupId") int groupId,
                                                  @PathParam("id") int id,
                                                  @Context HttpServletRequest request,
                                                  FileSizeLimitBean bean) {
        // Non-administrators get 401.
        logger.debug("Update file size limit id [" + id + "] for group id [" + groupId + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("["+user+ "] does not have admin permission to update file size limit");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final String extension = bean.getExtension();

        // Applies the same dot normalization as add, so stored extensions keep one form whichever
        // route wrote them.
        if (extension != null && !extension.isEmpty() && !extension.startsWith(".")) {
            bean.setExtension("." + extension);
        }

        String mimeType = FileTypeHelper.getMimeTypeForExtension(bean.getExtension());
        logger.debug("Modified extension [" + extension + "] mime type [" + mimeType + "]");
        logger.debug("Size limit [" + bean.getSizeLimit() + "]");
        logger.debug("Size unit [" + bean.getSizeUnit() + "]");

        Result result = fileSizeLimitService.updateFileSizeLimit(groupId, bean, mimeType);

        if (result.isValid()) {
            // Unlike add, the body here is the object the service put in the Result, not the
            // request bean.
            return Response.ok(result.getResult()).build();
        }

        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorCollection(result.getErrors()))
                .cacheControl(cacheControl)
                .build();
    }

    @DELETE
    @Path("/{groupId}/{id}")
    public Response deleteFileSizeLimit(@PathParam("groupId") int groupId,
                                        @PathParam("id") int id,
                                        @Context HttpServletRequest request) {
        // Non-administrators get 401.
        logger.debug("Delete file size limit id [" + id + "] for group id [" + groupId + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("An unauthorised user [" + user + "] tried to delete file size limit.");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        fileSizeLimitService.deleteFileSizeLimit(groupId, id);

        // Answers 200 with no entity once the service call returns.
        return Response.ok().build();
    }
}
