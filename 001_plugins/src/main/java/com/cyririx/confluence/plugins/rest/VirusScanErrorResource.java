/*
 * Serves admin-only REST endpoints under /report/virus-scan that list stored virus scan errors,
 * either one page at a time or all of those linked to a node. Both endpoints refuse
 * non-administrators with a bare 403, load VirusScanError entities from VirusScanErrorService and
 * pass them to toVirusScanErrorBeans. That method resolves each error's attachment through
 * AttachmentHelper and attaches space, page and creator beans, caching them per call so each
 * repeated key is built once. The resulting beans are serialized with Gson into the response body.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.VirusScanError;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.VirusScanErrorService;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.rest.beans.PageBean;
import com.cyririx.confluence.plugins.rest.beans.ResultBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceBean;
import com.cyririx.confluence.plugins.rest.beans.UserBean;
import com.cyririx.confluence.plugins.rest.beans.VirusScanErrorBean;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.cyririx.confluence.plugins.utils.AttachmentHelper;
import com.cyririx.confluence.plugins.utils.DateHelper;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/report/virus-scan")
public class VirusScanErrorResource {

    private static final Logger logger = LoggerFactory
            .getLogger("com.akeles.plugins.acc.rest.VirusScanErrorResource");

    /**
     * Fixed page size for listVirusScanErrors; the same value sizes both the page query and the
     * ResultBean.
     */
    private static final int pageSize = 50;

    private final AssignedNodeService assignedNodeService;
    private final AttachmentHelper attachmentHelper;
    private final DateHelper dateHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;
    private final VirusScanErrorService virusScanErrorService;

    @Inject
    public VirusScanErrorResource(AssignedNodeService assignedNodeService,
                                  AttachmentHelper attachmentHelper,
                                  DateHelper dateHelper,
                                  @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                                  @ComponentImport I18nResolver i18nResolver,
                                  @ComponentImport PermissionManager permissionManager,
                                  VirusScanErrorService virusScanErrorService) {
        this.assignedNodeService = assignedNodeService;
        this.attachmentHelper = attachmentHelper;
        this.dateHelper = dateHelper;
        this.globalSettingsManager = globalSettingsManager;
        gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
        this.virusScanErrorService = virusScanErrorService;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listVirusScanErrors(@QueryParam("startIndex") @DefaultValue(value = "0") int startIndex) {
        logger.debug("Get list of VirusScanError, start index [" + startIndex + "]");
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("["  + currentUser + "] does not have admin permission to perform this action");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        ResultBean virusScanErrorResult = new ResultBean(pageSize);
        List<VirusScanErrorBean> errorList = toVirusScanErrorBeans(virusScanErrorService.getVirusScanErrorsPage(startIndex, pageSize));
        virusScanErrorResult.setPagination(startIndex, virusScanErrorService.getVirusScanErrorCount());
        virusScanErrorResult.addVirusScanErrorBeanList(errorList);
        logger.debug(virusScanErrorResult.toString());

        return Response.ok(gson.toJson(virusScanErrorResult)).build();
    }

    /**
     * Get the scan errors related to the given node.
     *
     * @param nodeId the ID of the node
     * @return list of related scan errors
     */
    @GET
    @Path("/error")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVirusScanErrorsForNode(@QueryParam("nodeId") String nodeId) {
        logger.debug("Get related scans for node ID [" + nodeId + "]");
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            logger.debug("[" + currentUser + "] does not have admin permission to perform this action");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        List<VirusScanErrorBean> virusScanErrorResult = new ArrayList<>();

        // Node ids map to error ids through AssignedNodeService; a null or empty id list skips the
        // error lookup, and the endpoint returns an empty JSON array.
        List<Integer> errorIds = assignedNodeService.findErrorsByNodeId(nodeId);
        if (errorIds != null && !errorIds.isEmpty()) {
            virusScanErrorResult = toVirusScanErrorBeans(virusScanErrorService.getVirusScanErrorsByIds(errorIds));
        }

        logger.debug("Error count [" + virusScanErrorResult.size() + "]");

        return Response.ok(gson.toJson(virusScanErrorResult)).build();
    }

    @NotNull
    private List<VirusScanErrorBean> toVirusScanErrorBeans(@NotNull List<VirusScanError> errorList) {
        // These caches live only for one call and are keyed by space key, attached-to id and user
        // key, so errors that share a space, page or creator reuse one bean.
        Map<String, SpaceBean> cachedSpaces = new HashMap<>();
        Map<Long, PageBean> cachedPages = new HashMap<>();
        Map<String, UserBean> cachedUsers = new HashMap<>();
        // The base URL is read once per call and passed to every bean factory below.
        String confluenceBaseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();

        List<VirusScanErrorBean> beanList = new ArrayList<>();

        for (VirusScanError virusError : errorList) {
            long attachmentId = virusError.getAttachmentId();
            logger.debug("Attachment id [" + attachmentId + "]");
            // The execution date is formatted with the localized unknown text passed as the second
            // argument.
            VirusScanErrorBean errorBean = new VirusScanErrorBean(
                    virusError.getID(),
                    virusError.getNodeId(),
                    virusError.getExitCode(),
                    virusError.getIsInfection(),
                    virusError.getOutput(),
                    dateHelper.formatDateTime(virusError.getExecDate(), i18nResolver.getText("com.akeles.acc.unknown")));

            int attachmentVersion = virusError.getVersion();
            Date attachmentCreatedDate = virusError.getCreationDate();
            String fileName = virusError.getFileName();
            String fileSize = AttachmentCheckerHelper.formatFileSize(virusError.getFileSize(), 2);
            Space space = null;
            String spaceKey = null;
            ContentEntityObject page = null;

            // The attachment is looked up by the id, version and creation date recorded on the
            // error, and the bean is built from those recorded values, so it is filled in even
            // when the lookup returns null.
            Attachment attachment = attachmentHelper.getAttachment(attachmentId, attachmentVersion, attachmentCreatedDate);
            AttachmentBean attachmentBean = new AttachmentBean(
                    attachmentId,
                    dateHelper.formatDateTime(attachmentCreatedDate, i18nResolver.getText("com.akeles.acc.unknown")),
                    attachmentVersion,
                    fileName,
                    fileSize,
                    "");

            long attachedToId = virusError.getAttachedToId();
            // A found attachment supplies its space, container page, URL and trash flag; a missing
            // one is flagged deleted and leaves spaceKey, space and page null.
            if (attachment != null) {
                spaceKey = attachment.getSpaceKey();
                space = attachment.getSpace();
                page = attachment.getContainer();
                attachmentBean.setFileLocation(attachmentHelper.getAttachmentUrl(attachment, attachmentId,
                        attachmentVersion, attachedToId));
                attachmentBean.setIsInTrash(attachment.isDeleted());
            } else {
                attachmentBean.setIsDeleted(true);
            }

            // Round up the rest of the attachment information
            final Space finalSpace = space;
            // When the attachment is missing, spaceKey is null; HashMap accepts a null key, so all
            // such errors share one space bean built from a null key and a null space. The first
            // error seen for a key decides its bean for the rest of the call.
            SpaceBean spaceBean = cachedSpaces.computeIfAbsent(spaceKey,
                    key -> attachmentHelper.createSpaceBean(key, finalSpace, "", confluenceBaseUrl));
            cachedSpaces.put(spaceKey, spaceBean);
            attachmentBean.setSpace(spaceBean);

            final ContentEntityObject finalPage = page;
            // Pages are cached by the attachedToId recorded on the error, so the bean built for
            // the first error with a given id is reused for later errors with that id, even if
            // that first build had a null page because its attachment was missing.
            PageBean pageBean = cachedPages.computeIfAbsent(attachedToId, pageId ->
                    attachmentHelper.createPageBean(pageId, finalPage, "", confluenceBaseUrl));
            cachedPages.put(attachedToId, pageBean);
            attachmentBean.setPage(pageBean);

            // The creator is built from the user key recorded on the scan error, or an empty key if none
            String userKey = virusError.getUserKey() == null ? "" : virusError.getUserKey();
            // A null user key has already been turned into an empty string, so all errors without
            // a key share one creator bean.
            UserBean userBean = cachedUsers.computeIfAbsent(userKey,
                    key -> attachmentHelper.createUserBean(key, "", "", confluenceBaseUrl));
            cachedUsers.put(userKey, userBean);
            attachmentBean.setCreator(userBean);

            errorBean.setAttachment(attachmentBean);
            logger.debug("VirusScanError ID [" + errorBean.getId() + "] exit code [" + errorBean.getExitCode()
                    + "] exec date [" + errorBean.getExecDate() + "]");
            beanList.add(errorBean);
        }

        return beanList;
    }

}
