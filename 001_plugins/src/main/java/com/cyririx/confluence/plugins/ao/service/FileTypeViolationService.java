/*
 * Keeps ViolatedAttachment rows for attachments whose extension or MIME type failed a check, each
 * identified by attachment id, version and truncated creation date. addViolatedAttachment inserts
 * rows. getViolatedAttachments reads them a page at a time, newest first, and uses
 * AttachmentHelper to find rows whose attachment no longer resolves, deleting them before the page
 * is returned. Bulk deletes clear everything or one space, and every write runs in
 * transactionTemplate.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.ViolatedAttachment;
import com.cyririx.confluence.plugins.utils.AttachmentHelper;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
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
public class FileTypeViolationService {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.service.FileTypeViolationService");
    private final ActiveObjects activeObjects;
    private final AttachmentHelper attachmentHelper;
    private final TransactionTemplate transactionTemplate;

    public FileTypeViolationService(@ComponentImport ActiveObjects activeObjects, AttachmentHelper attachmentHelper, @ComponentImport TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.attachmentHelper = attachmentHelper;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Counts every row, including rows whose attachment is gone, because cleanup happens only for
     * rows that fall within a page fetched by getViolatedAttachments.
     */
    public int getViolatedAttachmentTotalCount() {
        return activeObjects.count(ViolatedAttachment.class);
    }

    /**
     * After stale rows are deleted, the same offset and limit are fetched again, because removing
     * rows pulls later rows into the window. The loop ends once a fetched page contains no missing
     * attachments. Example: offset 0, limit 10, and 2 stale rows are deleted; the refetch returns
     * 10 rows, two of them newly pulled up, and those are checked in turn.
     */
    public List<ViolatedAttachment> getViolatedAttachments(int startIndex, int maxResults) {
        logger.debug("Get list of ViolatedAttachment, startIndex [" + startIndex + "]");
        // The query result is wrapped in an ArrayList because removeIf needs a modifiable list,
        // and the fixed-size Arrays.asList would throw UnsupportedOperationException.
        List<ViolatedAttachment> list = new ArrayList<>(Arrays.asList(activeObjects.find(ViolatedAttachment.class, Query.select()
                .order("CREATION_DATE DESC")
                .offset(startIndex)
                .limit(maxResults))));
        boolean isAtLeastOneAttachmentDeleted = removeDeletedAttachments(list);
        // total and listSize are used only for logging.
        int total = activeObjects.count(ViolatedAttachment.class);
        int listSize = list.size();
        logger.debug("ViolatedAttachment count [" + total + "]");
        logger.debug("ViolatedAttachment list size [" + listSize + "]");
        logger.debug("Is one or more ViolatedAttachment deleted? [" + isAtLeastOneAttachmentDeleted + "]");

        while (isAtLeastOneAttachmentDeleted) {
            list = new ArrayList<>(Arrays.asList(activeObjects.find(ViolatedAttachment.class, Query.select()
                    .order("CREATION_DATE DESC")
                    .offset(startIndex)
                    .limit(maxResults))));
            isAtLeastOneAttachmentDeleted = removeDeletedAttachments(list);
            total = activeObjects.count(ViolatedAttachment.class);
            listSize = list.size();
            logger.debug("ViolatedAttachment count [" + total + "]");
            logger.debug("ViolatedAttachment list size [" + listSize + "]");
            logger.debug("Is one or more ViolatedAttachment deleted? [" + isAtLeastOneAttachmentDeleted + "]");

        }
        return list;
    }

    /**
     * @return {@code true} if at least one item is removed from the list.
     */
    private boolean removeDeletedAttachments(@NotNull List<ViolatedAttachment> violatedAttachments) {
        logger.debug("Remove ViolatedAttachment if attachment deleted");
        return violatedAttachments
                .removeIf(violatedAttachment -> {
                    long attachmentId = violatedAttachment.getAttachmentId();
                    int version = violatedAttachment.getVersion();
                    Date creationDate = violatedAttachment.getCreationDate();
                    Attachment attachment = attachmentHelper.getAttachment(attachmentId, version, creationDate);
                    boolean isDeleted = (attachment == null);
                    logger.debug("Is attachment id [" + attachmentId + "] deleted? [" + isDeleted + "]");
                    if (isDeleted) {
                        deleteViolatedAttachment(violatedAttachment); //For house-keeping
                    }
                    return isDeleted;
                });
    }

    public void deleteAllViolatedAttachments() {
        transactionTemplate.execute(() -> {
            // The condition "ID > 0" matches every row with a positive id, and the whole delete
            // runs as one transaction.
            activeObjects.deleteWithSQL(ViolatedAttachment.class, "ID > 0");
            return null;
        });
    }

    public void deleteViolatedAttachmentsBySpaceKey(String spaceKey) {
        transactionTemplate.execute(() -> {
            activeObjects.deleteWithSQL(ViolatedAttachment.class, "SPACE_KEY = ?", spaceKey);
            return null;
        });
    }

    public void deleteViolatedAttachment(ViolatedAttachment violatedAttachment) {
        transactionTemplate.execute(() -> {
            // A null argument is a no-op, although the transaction is still opened.
            if (violatedAttachment != null) {
                activeObjects.delete(violatedAttachment);
            }
            return null;
        });
    }

    /**
     * Stores the attachment's latest version id and its DateHelper-truncated creation date, which
     * are the values later passed to AttachmentHelper.getAttachment. Creation failures are logged
     * and not rethrown, so the caller carries on.
     */
    public void addViolatedAttachment(@NotNull Attachment attachment, String extension, String mimeType, boolean isExtensionValid, boolean isMimeTypeValid) {
        long attachmentId = attachment.getLatestVersionId();
        int version = attachment.getVersion();
        String spaceKey = attachment.getSpaceKey();
        Date creationDate = DateHelper.truncateDate(attachment.getCreationDate());
        try {
            ViolatedAttachment violatedAttachment = transactionTemplate.execute(() -> {
                return activeObjects.create(ViolatedAttachment.class,
                        new DBParam("ATTACHMENT_ID", attachmentId),
                        new DBParam("VERSION", version),
                        new DBParam("CREATION_DATE", creationDate),
                        new DBParam("SPACE_KEY", spaceKey),
                        new DBParam("EXTENSION", extension),
                        new DBParam("MIME_TYPE", mimeType),
                        new DBParam("IS_EXTENSION_VALID", isExtensionValid),
                        new DBParam("IS_MIME_TYPE_VALID", isMimeTypeValid)
                );
            });
            logger.debug("Created ViolatedAttachment id [" + violatedAttachment.getID() + "]");
            logger.debug("Attachment id [" + attachmentId + "]");
            logger.debug("Version [" + version + "]");
            logger.debug("Creation date [" + creationDate + "]");
        } catch (Exception e) {
            logger.error("Exception creating ViolatedAttachment", e);
        }
    }
}
