/*
 * Records attachments flagged as large into LargeAttachment rows, and lists and counts those rows.
 * The creator's details, the page title and the space name are looked up once at insert time and
 * copied into the row, so reading a page of rows needs no further lookups. A missing user, page or
 * space is stored as an empty string. The single write runs inside transactionTemplate.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.LargeAttachment;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LargeAttachmentService {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.service.LargeAttachmentService");
    private final ActiveObjects activeObjects;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final TransactionTemplate transactionTemplate;

    public LargeAttachmentService(@ComponentImport ActiveObjects activeObjects, @ComponentImport PageManager pageManager,
                                  @ComponentImport SpaceManager spaceManager, @ComponentImport TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
    }

    public int getLargeAttachmentTotalCount() {
        return activeObjects.count(LargeAttachment.class);
    }

    /**
     * Rows are ordered by ID descending, so the most recently inserted come first. The result
     * comes from Arrays.asList and is a fixed-size list.
     */
    public List<LargeAttachment> getLargeAttachments(int startIndex, int maxResults) {
        logger.debug("Get list of LargeAttachment, startIndex [" + startIndex + "]");
        return Arrays.asList(activeObjects.find(LargeAttachment.class, Query.select()
                .limit(maxResults)
                .offset(startIndex)
                .order("ID DESC")));
    }

    /**
     * Attachment id, version, creation date, content id and space key come from the caller. Only
     * the file name, size and creator are read from the Attachment itself.
     */
    public void addLargeAttachment(@NotNull Attachment attachment, long attachmentId, int version, Date creationDate, long contentId, String spaceKey) {
        final String fileName = attachment.getFileName();
        final long fileSize = attachment.getFileSize();
        ConfluenceUser user = attachment.getCreator();
        // Without a creator, the user key, username and display name are all stored as empty
        // strings.
        final String userKey = (user == null) ? "" : user.getKey().getStringValue();
        final String username = (user == null) ? "" : user.getName();
        final String displayName = (user == null) ? "" : user.getFullName();

        // The page title and space name fall back to empty strings when the content id or space
        // key does not resolve.
        ContentEntityObject contentEntityObject = pageManager.getById(contentId);
        final String pageTitle = (contentEntityObject == null) ? "" : contentEntityObject.getTitle();

        Space space = spaceManager.getSpace(spaceKey);
        final String spaceName = (space == null) ? "" : space.getName();

        // Failures are logged and not rethrown, so a failed insert does not interrupt the caller.
        try {
            LargeAttachment largeAttachment = transactionTemplate.execute(() -> {
                return activeObjects.create(LargeAttachment.class,
                        new DBParam("ATTACHMENT_ID", attachmentId),
                        new DBParam("VERSION", version),
                        new DBParam("FILE_NAME", fileName),
                        new DBParam("FILE_SIZE", fileSize),
                        new DBParam("CREATION_DATE", creationDate),
                        new DBParam("USER_KEY", userKey),
                        new DBParam("USERNAME", username),
                        new DBParam("USER_DISPLAY_NAME", displayName),
                        new DBParam("CONTENT_ID", contentId),
                        new DBParam("PAGE_TITLE", pageTitle),
                        new DBParam("SPACE_KEY", spaceKey),
                        new DBParam("SPACE_NAME", spaceName)
                );
            });
            logger.debug("Created LargeAttachment entity with id [" + largeAttachment.getID() + "]");
            logger.debug("Attachment id [" + attachmentId + "] version [" + version + "]");
            logger.debug("File name [" + fileName + "]");
            logger.debug("File size [" + fileSize + "]");
            logger.debug("Creation date [" + creationDate + "]");
            logger.debug("User key [" + userKey + "]");
            logger.debug("Username [" + username + "]");
            logger.debug("User display name [" + displayName + "]");
            logger.debug("Page id [" + contentId + "]");
            logger.debug("Page title [" + pageTitle + "]");
            logger.debug("Space key [" + spaceKey + "]");
            logger.debug("Space name [" + spaceName + "]");
        } catch (Exception e) {
            logger.error("Error creating LargeAttachment entity", e);
        }
    }
}
