/*
 * Keeps a queue of space keys in an ActiveObjects table. addToQueue adds a key only when it is not
 * already present. getSpaceToUpdateList returns the entries ordered by ascending ID, and
 * removeFromQueue deletes an entry once it has been handled.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.SpaceToUpdate;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceToUpdateService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.akeles.plugins.acc.service.SpaceToUpdateService");

  private final ActiveObjects activeObjects;

  private final TransactionTemplate transactionTemplate;

  public SpaceToUpdateService(@ComponentImport ActiveObjects activeObjects,
      @ComponentImport TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
  }

  public List<SpaceToUpdate> getSpaceToUpdateList() {
    // Arrays.asList wraps the array in a fixed-size list, so add or remove on the result throws
    // UnsupportedOperationException; use removeFromQueue to drop entries.
    return Arrays.asList(activeObjects.find(SpaceToUpdate.class, Query.select().order("ID ASC")));
  }

  public boolean isQueued(String spaceKey) {
    SpaceToUpdate[] spaceToUpdates = activeObjects.find(SpaceToUpdate.class, Query.select().where("SPACE_KEY = ?", spaceKey));
    // True when at least one row exists for the key.
    return !(spaceToUpdates.length < 1);
  }

  public void addToQueue(@NotNull String spaceKey) {
    logger.debug("Add space to SpaceToUpdate queue [" + spaceKey + "]");
    // The lookup stops sequential calls from queueing the same key twice.
    if (isQueued(spaceKey)) {
      logger.debug("Space already added to the SpaceToUpdate queue [" + spaceKey + "]");
    } else {
      try {
        SpaceToUpdate spaceToUpdate =
            transactionTemplate.execute(
                () ->
                    activeObjects.create(
                        SpaceToUpdate.class,
                        new DBParam("SPACE_KEY", spaceKey)));
        logger.debug(
            "Added SpaceToUpdate id ["
                + spaceToUpdate.getID()
                + "] for space key ["
                + spaceKey
                + "]");
      } catch (Exception e) {
        logger.error("Exception creating SpaceToUpdate", e);
      }
    }
  }

  /**
   * Expects an entity such as one taken from getSpaceToUpdateList, and deletes exactly that row.
   */
  public void removeFromQueue(@NotNull SpaceToUpdate spaceToUpdate) {
    logger.debug("Delete SpaceToUpdate for space key [" + spaceToUpdate.getSpaceKey() + "]");
    transactionTemplate.execute(
        () -> {
          activeObjects.delete(spaceToUpdate);
          return null;
        });
  }


}
