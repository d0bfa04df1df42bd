package com.cyririx.confluence.plugins.utils;

import com.cyririx.confluence.plugins.rest.beans.PageBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceBean;
import com.cyririx.confluence.plugins.rest.beans.UserBean;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Looks up the attachment version that a tracking record (id, version, truncated creation date)
 * points at, builds its links and beans, and deletes versions for the scanners.
 */
@Component
public class AttachmentHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.AttachmentHelper");

    // AnnotatedListenerImpl compares the version comment with this text to leave placeholders
    // out of scanning and tracking.
    private static final String PLACEHOLDER_COMMENT = "This is a placeholder to replace the infected file";

    private final AttachmentManager attachmentManager;
    private final BootstrapManager bootstrapManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final UserAccessor userAccessor;

    @Autowired
    public AttachmentHelper(@ComponentImport AttachmentManager attachmentManager,
                            @ComponentImport BootstrapManager bootstrapManager,
                            @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                            @ComponentImport UserAccessor userAccessor) {
        this.attachmentManager = attachmentManager;
        this.bootstrapManager = bootstrapManager;
        this.globalSettingsManager = globalSettingsManager;
        this.userAccessor = userAccessor;
    }

    /**
     * The given version of the attachment. Null when the attachment or the version is gone, or
     * when the version's creation date (to the second) is not the recorded one, which means the
     * record is about a file that no longer exists. A null creation date is not compared.
     */
    public Attachment getAttachment(long attachmentId, int version, Date creationDate) {
        Attachment latest = attachmentManager.getAttachment(attachmentId);
        if (latest == null) {
            logger.debug("Attachment id [" + attachmentId + "] not found");
            return null;
        }

        Attachment found = null;
        if (latest.getVersion() == version) {
            found = latest;
        } else {
            for (Attachment attachmentVersion : attachmentManager.getAllVersions(latest)) {
                if (attachmentVersion.getVersion() == version) {
                    found = attachmentVersion;
                    break;
                }
            }
        }

        if (found != null && creationDate != null && found.getCreationDate() != null
                && DateHelper.truncateDate(found.getCreationDate()).getTime() != DateHelper.truncateDate(creationDate).getTime()) {
            logger.debug("Attachment id [" + attachmentId + "] version [" + version + "] was created on ["
                    + found.getCreationDate() + "], not [" + creationDate + "]");
            found = null;
        }
        return found;
    }

    /**
     * Download link of the version: base URL + /download/attachments/{containerId}/{file name}
     * ?version={version}.
     */
    public String getAttachmentUrl(Attachment attachment, long attachmentId, int version, long containerId) {
        String fileName = URLEncoder.encode(attachment.getFileName(), StandardCharsets.UTF_8).replace("+", "%20");
        return globalSettingsManager.getGlobalSettings().getBaseUrl()
                + "/download/attachments/" + containerId + "/" + fileName + "?version=" + version;
    }

    /**
     * Where the version's bytes are stored: {shared home}/attachments/{attachmentId}/{version}.
     */
    public String getAttachmentFilePath(Attachment attachment, long attachmentId, int version, long attachedToId) {
        File attachmentsDir = new File(bootstrapManager.getSharedHome(), "attachments");
        return new File(new File(attachmentsDir, String.valueOf(attachmentId)), String.valueOf(version)).getAbsolutePath();
    }

    /**
     * Name and link come from the live space when there is one, otherwise the stored name is used
     * and there is no link. The key may be null.
     */
    public SpaceBean createSpaceBean(String spaceKey, Space space, String storedSpaceName, String baseUrl) {
        SpaceBean spaceBean = new SpaceBean(spaceKey);
        if (space != null) {
            spaceBean.setName(space.getName());
            spaceBean.setUrl(baseUrl + space.getUrlPath());
        } else {
            spaceBean.setName(storedSpaceName);
        }
        return spaceBean;
    }

    /**
     * Title and link come from the live page when there is one, otherwise the stored title is
     * used and there is no link.
     */
    public PageBean createPageBean(long pageId, ContentEntityObject page, String storedTitle, String baseUrl) {
        PageBean pageBean = new PageBean();
        if (page != null) {
            pageBean.setTitle(page.getTitle());
            pageBean.setUrl(baseUrl + page.getAttachmentsUrlPath());
        } else {
            logger.debug("Page id [" + pageId + "] not found, using stored title");
            pageBean.setTitle(storedTitle);
        }
        return pageBean;
    }

    /**
     * Stored names are used when given; otherwise the user is looked up by key. An empty key, or a
     * user that no longer exists, leaves the bean anonymous (empty username).
     */
    public UserBean createUserBean(String userKey, String username, String displayName, String baseUrl) {
        UserBean userBean = new UserBean(userKey);
        if (!AttachmentCheckerHelper.isEmpty(username)) {
            userBean.setUsername(username);
            userBean.setDisplayName(displayName);
            userBean.setUrl(baseUrl + "/display/~" + username);
        } else if (!AttachmentCheckerHelper.isEmpty(userKey)) {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
            if (user != null) {
                userBean.setUsername(user.getName());
                userBean.setDisplayName(user.getFullName());
                userBean.setUrl(baseUrl + "/display/~" + user.getName());
            }
        }
        return userBean;
    }

    /**
     * Removes the version (the whole attachment if it is the only version). An attachment that
     * is already gone is left alone.
     */
    public void deleteAttachmentData(long attachmentId, int version, Date creationDate) {
        Attachment attachment = getAttachment(attachmentId, version, creationDate);
        if (attachment == null) {
            logger.debug("Attachment id [" + attachmentId + "] version [" + version + "] is already gone");
            return;
        }
        logger.debug("Removing [" + attachment.getFileName() + "] version [" + version + "]");
        attachmentManager.removeAttachmentVersionFromServer(attachment);
    }

    /**
     * When shouldDelete is set, replaces the version by a placeholder: a short text file is saved
     * as the newest version, with the placeholder comment, and the infected version is removed.
     * Returns whether the version was replaced; false when not asked to, when the version is gone
     * or when saving the placeholder fails.
     */
    public boolean deleteAttachmentIfRequired(boolean shouldDelete, long attachmentId, int version, Date creationDate) {
        if (!shouldDelete) {
            return false;
        }
        Attachment infected = getAttachment(attachmentId, version, creationDate);
        if (infected == null) {
            logger.debug("Attachment id [" + attachmentId + "] version [" + version + "] not found, nothing to delete");
            return false;
        }

        Attachment latest = attachmentManager.getAttachment(attachmentId);
        Attachment placeholder = new Attachment();
        placeholder.setFileName(infected.getFileName());
        placeholder.setContainer(infected.getContainer());
        placeholder.setMediaType("text/plain");
        placeholder.setVersionComment(PLACEHOLDER_COMMENT);
        byte[] content = PLACEHOLDER_COMMENT.getBytes(StandardCharsets.UTF_8);
        placeholder.setFileSize(content.length);
        try {
            attachmentManager.saveAttachment(placeholder, latest, new ByteArrayInputStream(content));
        } catch (IOException e) {
            logger.error("Cannot save placeholder for [" + infected.getFileName() + "]", e);
            return false;
        }
        logger.debug("Saved placeholder version [" + placeholder.getVersion() + "] of [" + infected.getFileName() + "]");

        attachmentManager.removeAttachmentVersionFromServer(infected);
        logger.debug("Removed infected version [" + version + "] of [" + infected.getFileName() + "]");
        return true;
    }
}
