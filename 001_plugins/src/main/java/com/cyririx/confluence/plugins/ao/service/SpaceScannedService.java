/*
 * Records which spaces have been scanned under a type label, as ActiveObjects rows of space key
 * and type; two type values are defined here as constants. It offers counts and existence checks
 * by type, inserts, and bulk deletes by space key or by type. It also has a cleanup that drops
 * rows whose space no longer exists according to SpaceManager. Insert and bulk-delete failures are
 * logged rather than thrown.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.SpaceScanned;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceScannedService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.SpaceScannedService");

  /**
   * These strings are what the TYPE column holds; callers pass them as the type argument.
   */
  public static final String MISSING_TYPE = "missing";

  public static final String VIOLATION_TYPE = "violation";

  private final ActiveObjects activeObjects;

  private final SpaceManager spaceManager;

  private final TransactionTemplate transactionTemplate;

  public SpaceScannedService(@ComponentImport ActiveObjects activeObjects,
                             @ComponentImport SpaceManager spaceManager,
                             @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.spaceManager = spaceManager;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Returns 0 for a type that has no rows.
   */
  public int countByType(String type) {
    return activeObjects.count(SpaceScanned.class, Query.select().where("TYPE = ?", type));
  }

  /**
   * Fetches all matching rows only to test whether there is at least one.
   */
  public boolean existsBySpaceKeyAndType(String spaceKey, String type) {
    SpaceScanned[] spaceScanneds = activeObjects.find(SpaceScanned.class, Query.select().where("SPACE_KEY = ? AND TYPE = ?", spaceKey, type));
    return spaceScanneds.length > 0;
  }

  /**
   * No duplicate check is made, so adding the same key and type twice stores two rows, and
   * countByType counts both. Any exception is logged and dropped, so the caller cannot tell
   * whether the row was created.
   */
  public void addScanned(@NotNull String spaceKey, String type) {
    try {
      SpaceScanned spaceScanned =
                  transactionTemplate.execute(
                  () ->
                      activeObjects.create(
                          SpaceScanned.class,
                          new DBParam("SPACE_KEY", spaceKey),
                          new DBParam("TYPE", type)));
      logger.debug(
          "Created SpaceScanned id ["
              + spaceScanned.getID()
              + "] for space key ["
              + spaceKey
              + "]");
    } catch (Exception e) {
      logger.error("Exception creating SpaceScanned", e);
    }
  }

  /**
   * Deletes every type recorded for the space in one DELETE statement, with the key bound as a
   * parameter.
   */
  public void deleteBySpaceKey(String spaceKey) {
    logger.debug("Deleting SpaceScanned with SPACE_KEY [" + spaceKey + "]");
    try {
      int result =
          transactionTemplate.execute(
              () ->
                  activeObjects.deleteWithSQL(SpaceScanned.class, "SPACE_KEY = ?", spaceKey));
      logger.debug("Deleted [" + result + "] SpaceScanned with SPACE_KEY [" + spaceKey + "]");
    } catch (ActiveObjectsException e) {
      logger.error("Error deleting SpaceScanned with SPACE_KEY [" + spaceKey + "]", e);
    }
  }

  /**
   * Clears one type across all spaces, for example every "violation" row, and logs the number of
   * rows removed.
   */
  public void deleteByType(String type) {
    logger.debug("Deleting SpaceScanned with TYPE [" + type + "]");
    try {
      int result =
          transactionTemplate.execute(
              () ->
                  activeObjects.deleteWithSQL(SpaceScanned.class, "TYPE = ?", type));
      logger.debug("Deleted [" + result + "] SpaceScanned with TYPE [" + type + "]");
    } catch (ActiveObjectsException e) {
      logger.error("Error deleting SpaceScanned with TYPE [" + type + "]", e);
    }
  }

  /**
   * Loads every row of every type and looks up its space by key. A null space means the space is
   * gone, so that row is deleted in its own transactionTemplate call. A space with several rows is
   * looked up once per row.
   */
  public void removeScannedForMissingSpaces() {
    SpaceScanned[] spaceScanneds = activeObjects.find(SpaceScanned.class);
    for (SpaceScanned ss : spaceScanneds) {
      String spaceKey = ss.getSpaceKey();
      Space space = spaceManager.getSpace(spaceKey);
      if (space == null) {
        logger.debug("Space [" + spaceKey + "] not found");
        logger.debug("Deleting SpaceScanned id [" + ss.getID() + "] for space key [" + ss .getSpaceKey() + "]");

        transactionTemplate.execute(
            () -> {
              activeObjects.delete(ss);
              return null;
            });
      }
    }
  }

}
