package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.SpaceInfo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps each space's attachment storage (bytes used, quota allocated, attachment counts), counted
 * through Confluence's managers, and where the space stands in the quota calculation. Must not
 * inject AttachmentCheckerConfig, which injects this service.
 */
@Component
public class SpaceInfoService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.SpaceInfoService");

  /** Storage used and allocation before they are known: not yet counted, default quota. */
  private static final long UNKNOWN_VALUE = -1L;

  /**
   * Values of the STATUS column. A row starts NEW (not counted yet), becomes CALCULATED once
   * counted, PENDING when all spaces are marked for recalculation, and RECALCULATED when counted
   * again. CALCULATED and RECALCULATED rows count as calculated.
   */
  private static final String NEW_STATUS = "new";

  private static final String CALCULATED_STATUS = "calculated";

  private static final String PENDING_STATUS = "pending";

  private static final String RECALCULATED_STATUS = "recalculated";

  private final ActiveObjects activeObjects;

  private final AttachmentManager attachmentManager;

  private final PageManager pageManager;

  private final SpaceManager spaceManager;

  private final TransactionTemplate transactionTemplate;

  public SpaceInfoService(@ComponentImport ActiveObjects activeObjects,
                          @ComponentImport AttachmentManager attachmentManager,
                          @ComponentImport PageManager pageManager,
                          @ComponentImport SpaceManager spaceManager,
                          @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.transactionTemplate = transactionTemplate;
  }

  /** Number of spaces in Confluence. */
  public int getSpaceCount() {
    return spaceManager.getSpaces(SpacesQuery.newQuery().build()).getAvailableSize();
  }

  /** Every space in Confluence, by key. */
  public List<Space> getSpaceList() {
    ListBuilder<Space> listBuilder = spaceManager.getSpaces(SpacesQuery.newQuery().sortBy("key").build());
    if (listBuilder.getAvailableSize() == 0) {
      return new ArrayList<>();
    }
    return listBuilder.getRange(0, listBuilder.getAvailableSize() - 1);
  }

  /** Number of SpaceInfo rows, calculated or not. */
  public int getSpaceInfoCount() {
    return transactionTemplate.execute(() -> activeObjects.count(SpaceInfo.class));
  }

  /** Rows counted in the current pass (first calculation or recalculation). */
  public int getSpaceInfoCalculatedCount() {
    return countByQuery(Query.select().where("STATUS IN (?, ?)", CALCULATED_STATUS, RECALCULATED_STATUS));
  }

  public int getSpaceInfoRecalculatedCount() {
    return countByQuery(Query.select().where("STATUS = ?", RECALCULATED_STATUS));
  }

  public int getSpaceInfoPendingRecalculationCount() {
    return countByQuery(Query.select().where("STATUS = ?", PENDING_STATUS));
  }

  /** Rows whose storage has been counted at least once (storage used is not -1). */
  public int getSpaceInfoNotPurgedCount() {
    return countByQuery(Query.select().where("STORAGE_USED <> ?", UNKNOWN_VALUE));
  }

  private int countByQuery(Query query) {
    return transactionTemplate.execute(() -> activeObjects.count(SpaceInfo.class, query));
  }

  /** The space's row, or null when it has none. */
  public SpaceInfo getSpaceInfoBySpaceKey(String spaceKey) {
    SpaceInfo[] spaceInfos = transactionTemplate.execute(() ->
        activeObjects.find(SpaceInfo.class, Query.select().where("SPACE_KEY = ?", spaceKey)));
    return spaceInfos.length > 0 ? spaceInfos[0] : null;
  }

  /**
   * Adds (or, with isDelete, subtracts) an attachment's size to the space's storage used. A space
   * whose storage has not been counted yet is left to the calculation job.
   */
  public void updateSpaceSize(String spaceKey, long fileSize, boolean isDelete) {
    SpaceInfo spaceInfo = getSpaceInfoBySpaceKey(spaceKey);
    if (spaceInfo == null || spaceInfo.getStorageUsed() == UNKNOWN_VALUE) {
      logger.debug("SpaceInfo for space [" + spaceKey + "] not calculated yet, size not updated");
      return;
    }
    long storageUsed = spaceInfo.getStorageUsed() + (isDelete ? -fileSize : fileSize);
    logger.debug("Space [" + spaceKey + "] storage used [" + spaceInfo.getStorageUsed() + "] -> [" + storageUsed + "]");
    transactionTemplate.execute(() -> {
      spaceInfo.setStorageUsed(storageUsed);
      spaceInfo.save();
      return null;
    });
  }

  /**
   * A space created after quota setup has no attachments yet, so its row starts calculated with
   * nothing used and the default quota.
   */
  public void createSpaceInfo(@NotNull Space space) {
    if (getSpaceInfoBySpaceKey(space.getKey()) != null) {
      logger.debug("SpaceInfo for space [" + space.getKey() + "] already exists");
      return;
    }
    try {
      SpaceInfo spaceInfo = transactionTemplate.execute(() -> activeObjects.create(SpaceInfo.class,
          new DBParam("SPACE_KEY", space.getKey()),
          new DBParam("STORAGE_USED", 0L),
          new DBParam("STORAGE_ALLOCATED", UNKNOWN_VALUE),
          new DBParam("CURRENT_VERSIONS_COUNT", 0L),
          new DBParam("ALL_VERSIONS_COUNT", 0L),
          new DBParam("LAST_UPDATED", System.currentTimeMillis()),
          new DBParam("STATUS", CALCULATED_STATUS)));
      logger.debug("Created SpaceInfo id [" + spaceInfo.getID() + "] for space key [" + space.getKey() + "]");
    } catch (Exception e) {
      logger.error("Exception creating SpaceInfo", e);
    }
  }

  public void deleteSpaceInfo(String spaceKey) {
    logger.debug("Deleting SpaceInfo with SPACE_KEY [" + spaceKey + "]");
    int result = transactionTemplate.execute(() ->
        activeObjects.deleteWithSQL(SpaceInfo.class, "SPACE_KEY = ?", spaceKey));
    logger.debug("Deleted [" + result + "] SpaceInfo with SPACE_KEY [" + spaceKey + "]");
  }

  /** Drops rows whose space no longer exists. */
  public void deleteOrphanedSpaceInfo() {
    for (SpaceInfo spaceInfo : transactionTemplate.execute(() -> activeObjects.find(SpaceInfo.class))) {
      if (spaceManager.getSpace(spaceInfo.getSpaceKey()) == null) {
        logger.debug("Space [" + spaceInfo.getSpaceKey() + "] not found, deleting SpaceInfo id [" + spaceInfo.getID() + "]");
        transactionTemplate.execute(() -> {
          activeObjects.delete(spaceInfo);
          return null;
        });
      }
    }
  }

  /**
   * Marks every row for recalculation, which makes the calculated count 0 so the calculation job
   * counts every space again. The stored values stay in use until then.
   */
  public void markAllPendingRecalculation() {
    for (SpaceInfo spaceInfo : transactionTemplate.execute(() -> activeObjects.find(SpaceInfo.class))) {
      transactionTemplate.execute(() -> {
        spaceInfo.setStatus(PENDING_STATUS);
        spaceInfo.save();
        return null;
      });
    }
  }

  /**
   * Counts the space's attachments unless it is already counted in this pass: the bytes of every
   * version, the number of attachments and the number of versions. A space without a row gets
   * one.
   */
  public void calculateAttachments(@NotNull Space space) {
    String spaceKey = space.getKey();
    SpaceInfo spaceInfo = getSpaceInfoBySpaceKey(spaceKey);
    if (spaceInfo != null && (CALCULATED_STATUS.equals(spaceInfo.getStatus())
        || RECALCULATED_STATUS.equals(spaceInfo.getStatus()))) {
      logger.debug("Space [" + spaceKey + "] already calculated");
      return;
    }
    long[] usage = countAttachments(space);
    if (spaceInfo == null) {
      transactionTemplate.execute(() -> activeObjects.create(SpaceInfo.class,
          new DBParam("SPACE_KEY", spaceKey),
          new DBParam("STORAGE_USED", usage[0]),
          new DBParam("STORAGE_ALLOCATED", UNKNOWN_VALUE),
          new DBParam("CURRENT_VERSIONS_COUNT", usage[1]),
          new DBParam("ALL_VERSIONS_COUNT", usage[2]),
          new DBParam("LAST_UPDATED", System.currentTimeMillis()),
          new DBParam("STATUS", CALCULATED_STATUS)));
    } else {
      String status = PENDING_STATUS.equals(spaceInfo.getStatus()) ? RECALCULATED_STATUS : CALCULATED_STATUS;
      transactionTemplate.execute(() -> {
        spaceInfo.setStorageUsed(usage[0]);
        spaceInfo.setCurrentVersionsCount(usage[1]);
        spaceInfo.setAllVersionsCount(usage[2]);
        spaceInfo.setLastUpdated(System.currentTimeMillis());
        spaceInfo.setStatus(status);
        spaceInfo.save();
        return null;
      });
    }
    logger.debug("Space [" + spaceKey + "] storage used [" + usage[0] + "] attachments [" + usage[1] + "] versions [" + usage[2] + "]");
  }

  /** Recounts the space's attachments and versions (a space queued in SpaceToUpdate). */
  public void updateAttachmentsCount(String spaceKey) {
    SpaceInfo spaceInfo = getSpaceInfoBySpaceKey(spaceKey);
    Space space = spaceManager.getSpace(spaceKey);
    if (spaceInfo == null || space == null) {
      logger.debug("No SpaceInfo or space for space key [" + spaceKey + "]");
      return;
    }
    long[] usage = countAttachments(space);
    transactionTemplate.execute(() -> {
      spaceInfo.setCurrentVersionsCount(usage[1]);
      spaceInfo.setAllVersionsCount(usage[2]);
      spaceInfo.setLastUpdated(System.currentTimeMillis());
      spaceInfo.save();
      return null;
    });
  }

  /** Bytes of every version of every attachment on the page (moved pages, PageMoveTask). */
  public long getPageAttachmentsSize(@NotNull Page page) {
    long[] usage = new long[3];
    countAttachments(page, usage);
    return usage[0];
  }

  /** Bytes of all versions, number of attachments, number of versions, over the space's pages. */
  private long[] countAttachments(@NotNull Space space) {
    long[] usage = new long[3];
    for (Long pageId : pageManager.getPageIds(space)) {
      ContentEntityObject content = pageManager.getById(pageId);
      if (content != null) {
        countAttachments(content, usage);
      }
    }
    return usage;
  }

  private void countAttachments(@NotNull ContentEntityObject content, long[] usage) {
    for (Attachment attachment : content.getAttachments()) {
      usage[1]++;
      for (Attachment version : attachmentManager.getAllVersions(attachment)) {
        usage[0] += version.getFileSize();
        usage[2]++;
      }
    }
  }

  /** Sets the space's quota in bytes; -1 uses the default quota, 0 is unlimited. */
  public void setSpaceQuota(String spaceKey, long storageAllocated) {
    SpaceInfo spaceInfo = getSpaceInfoBySpaceKey(spaceKey);
    if (spaceInfo == null) {
      logger.debug("No SpaceInfo for space key [" + spaceKey + "], quota not set");
      return;
    }
    transactionTemplate.execute(() -> {
      spaceInfo.setStorageAllocated(storageAllocated);
      spaceInfo.save();
      return null;
    });
  }

  /**
   * Gives every space without a row an uncounted one and drops rows of removed spaces, so the
   * summary lists the current spaces.
   */
  public void refreshSpaceInfo() {
    deleteOrphanedSpaceInfo();
    for (Space space : getSpaceList()) {
      if (getSpaceInfoBySpaceKey(space.getKey()) == null) {
        transactionTemplate.execute(() -> activeObjects.create(SpaceInfo.class,
            new DBParam("SPACE_KEY", space.getKey()),
            new DBParam("STORAGE_USED", UNKNOWN_VALUE),
            new DBParam("STORAGE_ALLOCATED", UNKNOWN_VALUE),
            new DBParam("CURRENT_VERSIONS_COUNT", 0L),
            new DBParam("ALL_VERSIONS_COUNT", 0L),
            new DBParam("LAST_UPDATED", 0L),
            new DBParam("STATUS", NEW_STATUS)));
        logger.debug("Created SpaceInfo for space key [" + space.getKey() + "]");
      }
    }
  }
}
