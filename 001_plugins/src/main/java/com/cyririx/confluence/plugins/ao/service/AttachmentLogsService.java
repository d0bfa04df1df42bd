package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.AttachmentLogs;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs attachment downloads per space. The download time is stored as a Timestamp, whose text
 * form ("yyyy-MM-dd HH:mm:ss.S") the log pages parse back.
 */
@Component
public class AttachmentLogsService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.AttachmentLogsService");

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public AttachmentLogsService(@ComponentImport ActiveObjects activeObjects,
                               @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  /** The space's downloads, newest first. */
  public List<AttachmentLogs> getAttachmentLogs(String spaceKey) {
    return transactionTemplate.execute(() -> Arrays.asList(activeObjects.find(AttachmentLogs.class,
        Query.select().where("SPACE_KEY = ?", spaceKey).order("ID DESC"))));
  }

  public void purgeAttachmentLogs(String spaceKey) {
    int result = transactionTemplate.execute(() ->
        activeObjects.deleteWithSQL(AttachmentLogs.class, "SPACE_KEY = ?", spaceKey));
    logger.debug("Deleted [" + result + "] AttachmentLogs with SPACE_KEY [" + spaceKey + "]");
  }

  /**
   * An attachment id of "-1" logs a download of all the page's attachments; the version may be
   * null. Failures are logged and not thrown, so a download is never stopped by its log.
   */
  public void addAttachmentLog(String pageId, String attachmentId, String userKey, String spaceKey, String version) {
    try {
      AttachmentLogs attachmentLogs = transactionTemplate.execute(() -> activeObjects.create(AttachmentLogs.class,
          new DBParam("PAGE_ID", pageId),
          new DBParam("ATTACHMENT_ID", attachmentId),
          new DBParam("USER_KEY", userKey),
          new DBParam("SPACE_KEY", spaceKey),
          new DBParam("DOWNLOAD_TIME", new Timestamp(System.currentTimeMillis())),
          new DBParam("ATTACHMENT_VERSION", version)));
      logger.debug("Created AttachmentLogs id [" + attachmentLogs.getID() + "] for page id [" + pageId
          + "] attachment id [" + attachmentId + "]");
    } catch (Exception e) {
      logger.error("Exception creating AttachmentLogs", e);
    }
  }
}
