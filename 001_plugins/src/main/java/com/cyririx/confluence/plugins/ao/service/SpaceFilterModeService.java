package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.SpaceFilterMode;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps each space's download settings in one SpaceFilterMode row: the filter mode ("denylist"
 * or "allowlist") with the message shown on a denied download, and the attachment log mode. A
 * space without a row is "denylist" with no message, and its log mode is "default".
 */
@Component
public class SpaceFilterModeService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.SpaceFilterModeService");

  private static final String DEFAULT_FILTER_MODE = "denylist";

  private static final String DEFAULT_LOG_MODE = "default";

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public SpaceFilterModeService(@ComponentImport ActiveObjects activeObjects,
                                @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  /** The space's row, or null when nothing is saved for it. */
  public SpaceFilterMode getSpaceFilterMode(String spaceKey) {
    SpaceFilterMode[] modes = transactionTemplate.execute(() ->
        activeObjects.find(SpaceFilterMode.class, Query.select().where("SPACE_KEY = ?", spaceKey)));
    return modes.length > 0 ? modes[0] : null;
  }

  /** Never null: "denylist" when nothing is saved. */
  public String getFilterMode(String spaceKey) {
    SpaceFilterMode mode = getSpaceFilterMode(spaceKey);
    return mode == null || mode.getFilterMode() == null ? DEFAULT_FILTER_MODE : mode.getFilterMode();
  }

  /** The saved message, or null; callers then show the global message. */
  public String getErrorMessage(String spaceKey) {
    SpaceFilterMode mode = getSpaceFilterMode(spaceKey);
    return mode == null ? null : mode.getErrorMessage();
  }

  /** Never null: "default" when nothing is saved. */
  public String getAttachmentLogMode(String spaceKey) {
    SpaceFilterMode mode = getSpaceFilterMode(spaceKey);
    return mode == null || mode.getAttachmentLogMode() == null ? DEFAULT_LOG_MODE : mode.getAttachmentLogMode();
  }

  public void saveFilterMode(String spaceKey, String filterMode, String errorMessage) {
    SpaceFilterMode mode = getOrCreate(spaceKey);
    transactionTemplate.execute(() -> {
      mode.setFilterMode(filterMode);
      mode.setErrorMessage(errorMessage);
      mode.save();
      return null;
    });
    logger.debug("Space [" + spaceKey + "] filter mode [" + filterMode + "]");
  }

  public void updateAttachmentLogMode(String spaceKey, String attachmentLogMode) {
    SpaceFilterMode mode = getOrCreate(spaceKey);
    transactionTemplate.execute(() -> {
      mode.setAttachmentLogMode(attachmentLogMode);
      mode.save();
      return null;
    });
    logger.debug("Space [" + spaceKey + "] attachment log mode [" + attachmentLogMode + "]");
  }

  private SpaceFilterMode getOrCreate(String spaceKey) {
    SpaceFilterMode mode = getSpaceFilterMode(spaceKey);
    if (mode == null) {
      mode = transactionTemplate.execute(() -> activeObjects.create(SpaceFilterMode.class,
          new DBParam("SPACE_KEY", spaceKey),
          new DBParam("FILTER_MODE", DEFAULT_FILTER_MODE),
          new DBParam("ERROR_MESSAGE", ""),
          new DBParam("ATTACHMENT_LOG_MODE", DEFAULT_LOG_MODE)));
    }
    return mode;
  }

  /** Removes the space's row, filter mode and log mode alike. */
  public void deleteSpaceFilterMode(String spaceKey) {
    int result = transactionTemplate.execute(() ->
        activeObjects.deleteWithSQL(SpaceFilterMode.class, "SPACE_KEY = ?", spaceKey));
    logger.debug("Deleted [" + result + "] SpaceFilterMode with SPACE_KEY [" + spaceKey + "]");
  }

  /** Puts the space's attachment log mode back to "default". */
  public void deleteSettingMode(String spaceKey) {
    SpaceFilterMode mode = getSpaceFilterMode(spaceKey);
    if (mode != null) {
      transactionTemplate.execute(() -> {
        mode.setAttachmentLogMode(DEFAULT_LOG_MODE);
        mode.save();
        return null;
      });
    }
  }
}
