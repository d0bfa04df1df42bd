/*
 * Administrator-only REST endpoint that pages through the queue of attachments waiting to be
 * scanned and returns them as JSON. Each queued record is resolved to its Attachment by id,
 * version and creation date, and records whose attachment can no longer be found are deleted from
 * the queue while the page is being built. Found attachments become AttachmentBeans holding size,
 * URL, trash flag, creator, space and container details, with every link prefixed by the global
 * base URL. Pagination uses the total queue count read after that cleanup.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.rest.beans.PageBean;
import com.cyririx.confluence.plugins.rest.beans.ResultBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceBean;
import com.cyririx.confluence.plugins.rest.beans.UserBean;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/scanning-queue")
public class AttachmentScanningQueueResource {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.AttachmentScanningQueueResource");

    /**
     * Used both as the query limit and as the ResultBean page size, so the two always agree.
     */
    private static final int PAGE_SIZE = 50;

    private final AttachmentHelper attachmentHelper;
    private final AttachmentToScanService attachmentToScanService;
    private final DateHelper dateHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final PermissionManager permissionManager;

    @Inject
    public AttachmentScanningQueueResource(AttachmentHelper attachmentHelper,
                                           AttachmentToScanService attachmentToScanService,
                                           DateHelper dateHelper,
                                           @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                                           @ComponentImport I18nResolver i18nResolver,
                                           PermissionManager permissionManager) {
        this.attachmentHelper = attachmentHelper;
        this.attachmentToScanService = attachmentToScanService;
        this.dateHelper = dateHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.permissionManager = permissionManager;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScanningQueue(@QueryParam("startIndex") int startIndex) {
        logger.debug("Get list of AttachmentToScan, start index [" + startIndex + "]");

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Non-administrators get 403 with no body.
        if (!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get scanning queue list");
            return Response.status(Status.FORBIDDEN).build();
        }

        ResultBean result = new ResultBean(PAGE_SIZE);
        List<AttachmentToScan> atsList = attachmentToScanService.getAttachmentsToScan(startIndex, PAGE_SIZE);

        String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();

        for (AttachmentToScan ats : atsList) {
            // Retrieve the attachment
            long attachmentId = ats.getAttachmentId();

            logger.debug("Attachment id [" + attachmentId + "]");

            int version = ats.getVersion();
            Date creationDate = ats.getCreationDate();
            Attachment attachment = attachmentHelper.getAttachment(attachmentId, version, creationDate);

            // Stale entries are removed during this GET, so a returned page can hold fewer than 50
            // attachments even when more are queued.
            if (attachment == null) {
                attachmentToScanService.deleteAttachmentToScan(ats);
            } else {
                // Build AttachmentBean
                String fileName = attachment.getFileName();
                String fileSize = AttachmentCheckerHelper.formatFileSize(attachment.getFileSize(), 2);

                ContentEntityObject container = attachment.getContainer();
                // A missing container is passed to getAttachmentUrl as id 0.
                long containerId = container == null ? 0 : container.getId();
                String attachmentUrl = attachmentHelper.getAttachmentUrl(attachment, attachmentId, version, containerId);

                // The localised text for com.akeles.acc.unknown is passed along with the creation
                // date; DateHelper decides when that text is used.
                AttachmentBean attachmentBean = new AttachmentBean(ats.getID(), dateHelper.formatDateTime(creationDate, i18nResolver.getText("com.akeles.acc.unknown")),
                    ats.getVersion(), fileName, fileSize, attachmentUrl);

                attachmentBean.setIsInTrash(attachment.isDeleted());

                attachmentBean.setCreator(createCreatorBean(attachment, baseUrl));

                Space space = attachment.getSpace();
                if (space != null) {
                    SpaceBean spaceBean = new SpaceBean(space.getKey());
                    spaceBean.setName(space.getName());
                    spaceBean.setUrl(baseUrl + space.getUrlPath());
                    attachmentBean.setSpace(spaceBean);
                }

                ContentEntityObject page = attachment.getContainer();
                if (page != null) {
                    PageBean pageBean = new PageBean();
                    pageBean.setTitle(page.getTitle());
                    // The page link points at the container's attachments view rather than its
                    // main view.
                    pageBean.setUrl(baseUrl + page.getAttachmentsUrlPath());
                    attachmentBean.setPage(pageBean);
                }

                result.addAttachment(attachmentBean);
            }
        }

        // The total is read after the deletions above, so removed stale entries are no longer
        // counted.
        result.setPagination(startIndex, attachmentToScanService.getAttachmentToScanCount());

        logger.debug(result.toString());

        return Response.ok(gson.toJson(result)).build();
    }

    @NotNull
    private UserBean createCreatorBean(@NotNull Attachment attachment, String baseUrl) {
        UserBean userBean;
        ConfluenceUser creator = attachment.getCreator();
        if (creator != null) {
            userBean = new UserBean(creator.getKey().getStringValue());
            userBean.setDisplayName(creator.getFullName());
            userBean.setUsername(creator.getName());
            userBean.setUrl(baseUrl + "/display/~" + creator.getName());
        } else {
            userBean = new UserBean("");
        }

        return userBean;
    }
}
