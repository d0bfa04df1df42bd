/*
 * Stores virus scan outcomes as ActiveObjects rows. Each row combines attachment details, the
 * uploading user's key, and the scanner's node, exit code, infection flag and output. Readers can
 * count the rows, page through them newest first by descending ID, or fetch a chosen set of IDs.
 * Each query runs inside the SAL TransactionTemplate.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.cyririx.confluence.plugins.ao.entity.VirusScanError;
import com.cyririx.confluence.plugins.rest.beans.VirusScanErrorBean;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Functions;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VirusScanErrorService {

  private static final Logger logger = LoggerFactory
      .getLogger("com.akeles.plugins.acc.service.VirusScanErrorService");

  private final ActiveObjects activeObjects;
  private final TransactionTemplate transactionTemplate;

  @Inject
  public VirusScanErrorService(@ComponentImport ActiveObjects activeObjects,
      @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  public int getVirusScanErrorCount() {
    return transactionTemplate
        .execute(() -> activeObjects.count(VirusScanError.class));
  }
  
  /**
   * The offset skips rows and the limit caps the count. For example, offset 20 with limit 10
   * returns the 21st to 30th rows by descending ID.
   */
  public List<VirusScanError> getVirusScanErrorsPage(int offset, int limit) {
    return transactionTemplate
        .execute(() -> Arrays.asList(
            activeObjects.find(VirusScanError.class, Query.select().order("ID DESC")
                .offset(offset).limit(limit))));
  }

  /**
   * Builds one placeholder per ID and binds the IDs in order. For example, [4, 7, 9] becomes "ID
   * IN (?, ?, ?)" with 4, 7 and 9 bound. Results come back by descending ID, not in the input
   * order.
   */
  public List<VirusScanError> getVirusScanErrorsByIds( @NotNull List<Integer> ids) {
    logger.debug("Get list of VirusScanError");

    String whereClause = ids.stream().map(Functions.constant("?"))
        .collect(Collectors.joining(", "));

    Object[] idArray = ids.toArray(); // [x, x, x, ...]
    logger.debug("VirusScanError ID array [" + Arrays.toString(idArray) + "]");

    return transactionTemplate
        .execute(() -> Arrays.asList(activeObjects
            .find(VirusScanError.class, Query.select().where("ID IN (" + whereClause + ")", idArray).order("ID DESC"))));
  }


  /**
   * Copies the attachment fields from atts and the scan result from bean. A null user is stored as
   * an empty user key. Returns the new row ID, or null if creation threw; a null atts or bean also
   * fails inside the transaction and ends in null.
   */
  public Integer addVirusScanError(String fileName, long fileSize, ConfluenceUser user,
      AttachmentToScan atts, VirusScanErrorBean bean, Date executionDate) {
    // Stays null when the transaction throws, because the exception is caught below.
    Integer id = null;

    try {
      id = transactionTemplate.execute(() -> {
        String userKey = "";
        if (user != null) {
          userKey = user.getKey().getStringValue();
        }

        VirusScanError vse = activeObjects.create(VirusScanError.class, new DBParam("ATTACHMENT_ID", atts.getAttachmentId()),
            new DBParam("VERSION", atts.getVersion()),
            new DBParam("FILE_NAME", fileName),
            new DBParam("FILE_SIZE", fileSize),
            new DBParam("CREATION_DATE", atts.getCreationDate()),
            new DBParam("USER_KEY", userKey),
            new DBParam("ATTACHED_TO_ID", atts.getAttachedToId()),
            new DBParam("NODE_ID", bean.getNodeId()),
            new DBParam("EXIT_CODE", bean.getExitCode()),
            new DBParam("IS_INFECTION", bean.isInfection()),
            new DBParam("OUTPUT", bean.getOutput()),
            new DBParam("EXEC_DATE", executionDate));

        logger.debug("Created VirusScanError ID [" + vse.getID() + "]");
        return vse.getID();
      });
    } catch (Exception e) {
      logger.error("Error creating VirusScanError", e);
    }
    return id;
  }


}
