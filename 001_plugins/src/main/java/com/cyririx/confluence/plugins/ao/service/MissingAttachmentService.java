/*
 * Stores and serves MissingAttachment rows through ActiveObjects, with each read and write run
 * inside the SAL TransactionTemplate. Rows are added one per unreadable attachment version and
 * read back ordered by ID, so results follow the order in which rows were inserted. Rows can be
 * removed one at a time, per space or all at once, and the delete counts are only logged. The
 * service holds no state beyond the two injected components.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.MissingAttachment;
import com.cyririx.confluence.plugins.utils.DateHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Attachment;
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

/**
 * Records attachments whose stored data the missing attachment scanner could not read, in the
 * order they were found.
 */
@Component
public class MissingAttachmentService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.MissingAttachmentService");

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public MissingAttachmentService(@ComponentImport ActiveObjects activeObjects,
                                  @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  public int getMissingAttachmentTotalCount() {
    // Counts every row, the same set the paged read below walks through.
    return transactionTemplate.execute(() -> activeObjects.count(MissingAttachment.class));
  }

  /**
   * Pages through rows in ID order; for example, startIndex 20 with pageSize 10 returns the 21st
   * to 30th rows, and a start past the last row gives an empty list.
   */
  public List<MissingAttachment> getMissingAttachmentList(int startIndex, int pageSize) {
    return transactionTemplate.execute(() -> Arrays.asList(activeObjects.find(MissingAttachment.class,
        Query.select().order("ID ASC").offset(startIndex).limit(pageSize))));
  }

  public List<MissingAttachment> getAllMissingAttachment() {
    // Loads every row in a single read with no limit, unlike the paged read above.
    return transactionTemplate.execute(() -> Arrays.asList(activeObjects.find(MissingAttachment.class,
        Query.select().order("ID ASC"))));
  }

  /** The record with this id, or null. */
  public MissingAttachment getMissingAttachment(int id) {
    return transactionTemplate.execute(() -> activeObjects.get(MissingAttachment.class, id));
  }

  public void removeMissingAttachment(@NotNull MissingAttachment missingAttachment) {
    logger.debug("Deleting MissingAttachment id [" + missingAttachment.getID() + "]");
    transactionTemplate.execute(() -> {
      activeObjects.delete(missingAttachment);
      return null;
    });
  }

  public void removeAllMissingAttachments() {
    // Removes all rows with a positive id in one SQL statement, without loading them as entities
    // first.
    int result = transactionTemplate.execute(() -> activeObjects.deleteWithSQL(MissingAttachment.class, "ID > 0"));
    logger.debug("Deleted [" + result + "] MissingAttachment");
  }

  public void deleteBySpaceKey(String spaceKey) {
    // Matches the space key stored when each row was created; a null key matches no rows, since
    // SQL equality with NULL is never true.
    int result = transactionTemplate.execute(() ->
        activeObjects.deleteWithSQL(MissingAttachment.class, "SPACE_KEY = ?", spaceKey));
    logger.debug("Deleted [" + result + "] MissingAttachment with SPACE_KEY [" + spaceKey + "]");
  }

  /**
   * Failures are logged and not thrown, so a failed record never stops the scan. The creation
   * date is stored truncated, as the listener stores it for the other tracking records.
   */
  public void addMissingAttachment(@NotNull Attachment attachment) {
    // These values are read before the try, so an exception from the attachment or from the date
    // truncation reaches the caller; only failures of the insert itself are caught and logged.
    long attachmentId = attachment.getId();
    int version = attachment.getVersion();
    Date creationDate = DateHelper.truncateDate(attachment.getCreationDate());
    try {
      MissingAttachment missingAttachment = transactionTemplate.execute(() -> activeObjects.create(MissingAttachment.class,
          new DBParam("ATTACHMENT_ID", attachmentId),
          new DBParam("VERSION", version),
          new DBParam("CREATION_DATE", creationDate),
          new DBParam("SPACE_KEY", attachment.getSpaceKey())));
      logger.debug("Created MissingAttachment id [" + missingAttachment.getID() + "] for attachment id ["
          + attachmentId + "] version [" + version + "]");
    } catch (Exception e) {
      logger.error("Exception creating MissingAttachment", e);
    }
  }
}
