/*
 * Serves admin-only REST endpoints under /large-attachment: a paged list of recorded large
 * attachments, and the tracker's on/off switch and size threshold kept in AttachmentCheckerConfig.
 * Each endpoint returns 403 unless the thread-local user is a Confluence administrator. The list
 * joins each stored LargeAttachment record with the live attachment found through
 * AttachmentHelper. When the live attachment is gone, it falls back to the space name, page title
 * and user names copied into the record. The threshold is stored in bytes and is reported in MB
 * with two decimals, both when read and right after an update.
 */
package com.cyririx.confluence.plugins.rest;

import com.cyririx.confluence.plugins.ao.entity.LargeAttachment;
import com.cyririx.confluence.plugins.ao.service.LargeAttachmentService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.rest.beans.LargeAttachmentTrackerConfigBean;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/large-attachment")
public class LargeAttachmentTrackerResource {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.rest.LargeAttachmentTrackerResource");
    private final AttachmentCheckerConfig attachmentCheckerConfig;
    private final AttachmentHelper attachmentHelper;
    private final DateHelper dateHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final Gson gson;
    private final I18nResolver i18nResolver;
    private final LargeAttachmentService largeAttachmentService;
    private final PermissionManager permissionManager;
    /**
     * Rows per page for getLargeAttachments and the ResultBean capacity.
     */
    private static final int PAGE_SIZE = 50;

    @Inject
    public LargeAttachmentTrackerResource(AttachmentCheckerConfig attachmentCheckerConfig,
            AttachmentHelper attachmentHelper,
            DateHelper dateHelper,
            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
            @ComponentImport I18nResolver i18nResolver,
            LargeAttachmentService largeAttachmentService,
            PermissionManager permissionManager) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.attachmentHelper = attachmentHelper;
        this.dateHelper = dateHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.gson = new Gson();
        this.i18nResolver = i18nResolver;
        this.largeAttachmentService = largeAttachmentService;
        this.permissionManager = permissionManager;
    }

    /**
     * A missing startIndex query parameter binds to 0 because the parameter is a primitive int.
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLargeAttachments(@QueryParam("startIndex") int startIndex) {
        logger.debug("Get list of LargeAttachment, start index [" + startIndex + "]");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get large attachment list");
            return Response.status(Status.FORBIDDEN).build();
        }

        // Caches so each space, page and user bean is built once per request
        final Map<String, SpaceBean> spaces = new HashMap<String, SpaceBean>();
        final Map<Long, PageBean> pages = new HashMap<Long, PageBean>();
        final Map<String, UserBean> users = new HashMap<String, UserBean>();
        final ResultBean result = new ResultBean(PAGE_SIZE);
        // Fetches one page of stored records starting at startIndex.
        final List<LargeAttachment> largeAttachments = largeAttachmentService.getLargeAttachments(startIndex, PAGE_SIZE);
        final String baseUrl = globalSettingsManager.getGlobalSettings().getBaseUrl();

        for(LargeAttachment largeAttachment : largeAttachments) {
            final Date creationDate = largeAttachment.getCreationDate();
            final String fileName = largeAttachment.getFileName();
            // The stored size is shown in MB with two decimals.
            final String fileSizeInMb = AttachmentCheckerHelper.formatSizeInUnit(largeAttachment.getFileSize(), "MB", 2);
            final AttachmentBean attachmentBean = new AttachmentBean(
                largeAttachment.getID(),
                dateHelper.formatDateTime(creationDate, i18nResolver.getText("com.akeles.acc.unknown")),
                largeAttachment.getVersion(),
                fileName,
                fileSizeInMb,
                "");

            // Space and page stay null unless the live attachment is found, and the space key
            // starts as the one stored in the record.
            Space space = null;
            String spaceKey = largeAttachment.getSpaceKey();
            ContentEntityObject page = null;
            final long pageId = largeAttachment.getContentId();
            final long attachmentId = largeAttachment.getAttachmentId();
            final int attachmentVersion = largeAttachment.getVersion();
            // A null result means the attachment no longer exists and the row is flagged deleted;
            // a found but deleted attachment is flagged as in the trash instead.
            final Attachment attachment = attachmentHelper.getAttachment(attachmentId, attachmentVersion, creationDate);
            if(attachment != null) {
                // The live space key replaces the stored one, so the cache below is keyed by the
                // current key.
                spaceKey = attachment.getSpaceKey();
                space = attachment.getSpace();
                page = attachment.getContainer();
                attachmentBean.setIsInTrash(attachment.isDeleted());
            } else {
                attachmentBean.setIsDeleted(true);
            }

            // The first row seen for a key decides the shared bean; e.g. if that row's attachment
            // is gone, the bean built from the stored space name is reused for later rows whose
            // space is live.
            SpaceBean spaceBean = spaces.get(spaceKey);
            if(spaceBean == null) {
                spaceBean = attachmentHelper.createSpaceBean(spaceKey, space, largeAttachment.getSpaceName(), baseUrl);
                spaces.put(spaceKey, spaceBean);
            }
            attachmentBean.setSpace(spaceBean);

            // Pages are cached by the content id stored in the record, even when the live
            // container was found.
            PageBean pageBean = pages.get(pageId);
            if(pageBean == null) {
                pageBean = attachmentHelper.createPageBean(pageId, page, largeAttachment.getPageTitle(), baseUrl);
                pages.put(pageId, pageBean);
            }
            attachmentBean.setPage(pageBean);

            // User beans come only from stored user fields; no live user lookup happens here.
            final String userKey = largeAttachment.getUserKey();
            UserBean userBean = users.get(userKey);
            if(userBean == null) {
                userBean = attachmentHelper.createUserBean(userKey, largeAttachment.getUsername(), largeAttachment.getUserDisplayName(), baseUrl);
                users.put(userKey, userBean);
            }
            attachmentBean.setCreator(userBean);

            logger.debug(attachmentBean.toString());
            result.addAttachment(attachmentBean);
        }

        // The total comes from the service, so the client can page beyond the rows returned here.
        result.setPagination(startIndex, largeAttachmentService.getLargeAttachmentTotalCount());
        logger.debug(result.toString());

        return Response.ok(gson.toJson(result)).build();
    }

    @GET
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {
        logger.debug("Get large attachment tracker config");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to get large attachment tracker config");
            return Response.status(Status.FORBIDDEN).build();
        }

        // The threshold is read in bytes and converted to MB for display.
        final boolean isTrackLargeAttachment = attachmentCheckerConfig.isTrackLargeAttachment();
        final String largeAttachmentSize = AttachmentCheckerHelper.formatSizeInUnit(attachmentCheckerConfig.getLargeAttachmentSize(), "MB", 2);
        final LargeAttachmentTrackerConfigBean config = new LargeAttachmentTrackerConfigBean(isTrackLargeAttachment, largeAttachmentSize);
        logger.debug("Track large attachment? [" + isTrackLargeAttachment + "]");
        logger.debug("Large attachment size (MB) [" + largeAttachmentSize + "]");

        return Response.ok(gson.toJson(config)).build();
    }

    /**
     * Updates either the size threshold or the tracking switch in one call, never both: a size
     * parameter takes precedence and the track parameter is then ignored.
     */
    @POST
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateConfig(@QueryParam("track") String isTrackLargeAttachment, @QueryParam("size") String largeAttachmentSize) {
        logger.debug("Update large attachment tracker config");
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if(!permissionManager.isConfluenceAdministrator(user)) {
            logger.debug("[" + user + "] does not have admin permission to update large attachment tracker config");
            return Response.status(Status.FORBIDDEN).build();
        }

        final LargeAttachmentTrackerConfigBean result = new LargeAttachmentTrackerConfigBean();
        if(largeAttachmentSize != null) {
            // The input is sanitized before the MB-to-bytes conversion, and the value is stored in
            // bytes.
            final String largeAttachmentSizeBytes = AttachmentCheckerHelper.convertToBytes(AttachmentCheckerHelper.sanitizeNumber(largeAttachmentSize), "MB");
            logger.debug("Large attachment size (bytes) [" + largeAttachmentSizeBytes + "]");
            attachmentCheckerConfig.setLargeAttachmentSize(largeAttachmentSizeBytes);
            // The response reads the stored value back, so it shows what was persisted after
            // conversion; the tracking field stays at the bean's default.
            result.setSize(AttachmentCheckerHelper.formatSizeInUnit(attachmentCheckerConfig.getLargeAttachmentSize(), "MB", 2));
        } else {
            // A missing track parameter counts as "off", e.g. a POST with no parameters turns
            // tracking off.
            if(isTrackLargeAttachment == null) {
                isTrackLargeAttachment = "off";
            }
            logger.debug("Track large attachment [" + isTrackLargeAttachment + "]");
            attachmentCheckerConfig.setTrackLargeAttachment(isTrackLargeAttachment);
            // The response reports the flag as the config now reads it, not the raw parameter
            // string.
            result.setTrackLargeAttachment(attachmentCheckerConfig.isTrackLargeAttachment());
        }

        return Response.ok(gson.toJson(result)).build();
    }
}
