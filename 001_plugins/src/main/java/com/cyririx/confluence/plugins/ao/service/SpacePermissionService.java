/*
 * Stores per-space access entries as ActiveObjects rows of space key, entry type and entity, and
 * decides whether the logged-in Confluence user may use a space. Entries of type "user" hold user
 * keys, which are shown as usernames through UserAccessor. Entries of type "group" hold group
 * names, which are checked through GroupManager membership. hasPermission reads the user entries
 * first and falls back to the group entries only when no user entry matches the current user.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.SpacePermissions;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Named("AttachmentCheckerSpacePermissionService")
public class SpacePermissionService {

  private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.service.SpacePermissionService");

  /**
   * ActiveObjects holds the table rows; TransactionTemplate wraps most reads and writes;
   * UserAccessor and GroupManager resolve users and groups.
   */
  private final ActiveObjects activeObjects;
  private final TransactionTemplate transactionTemplate;
  private final UserAccessor userAccessor;
  private final GroupManager groupManager;

  @Autowired
  public SpacePermissionService(@ComponentImport ActiveObjects activeObjects,
      @ComponentImport TransactionTemplate transactionTemplate, @ComponentImport UserAccessor userAccessor,
      @ComponentImport GroupManager groupManager) {
    this.activeObjects = activeObjects;
    this.transactionTemplate = transactionTemplate;
    this.userAccessor = userAccessor;
    this.groupManager = groupManager;
  }

  /**
   * Returns a map keyed by the stored entity, and returns an empty map when no rows match. For
   * "user" rows the value is the username from getUserName; for any other type the value repeats
   * the key. Rows with the same entity fold into one map entry.
   */
  public Map<String, String> getPermissionEntities(String pluginSpaceKey, String type) {
    logger.debug("*** Getting Permission Entity with spaceKey [" + pluginSpaceKey +
        "] with type  [" + type + "] ****");
    Map<String, String> entities = new HashMap<>();
    // Both the space key and the type are bound as parameters rather than joined into the SQL
    // text.
    Query query = Query.select()
        .where("SPACE_KEY = ? AND PERMISSION_TYPE = ?", pluginSpaceKey, type);
    SpacePermissions[] spacePermissions = transactionTemplate.execute(() -> activeObjects.find(
        SpacePermissions.class, query));

    for (SpacePermissions spacePermission : spacePermissions) {
      // The type is compared for each row, so "user" rows map to names. For example, a stored key
      // "abc123" whose user is named "jsmith" yields abc123 -> jsmith.
      if (type.equals("user")) {
        logger.debug("Found : " + spacePermission.getPermissionEntity());

        entities.put(spacePermission.getPermissionEntity(), getUserName(spacePermission.getPermissionEntity()));
      } else {
        logger.debug("Found : " + spacePermission.getPermissionEntity());

        entities
            .put(spacePermission.getPermissionEntity(), spacePermission.getPermissionEntity());
      }
    }

    return entities;
  }

  /**
   * Inserts one row per call without looking for an identical row, so calling it twice stores two
   * rows. getPermissionEntities later folds those into a single map key.
   */
  public void addPermission(String pluginSpaceKey, String permissionEntity, String permissionType) {
    transactionTemplate.execute(() -> activeObjects.create(SpacePermissions.class,
        new DBParam("SPACE_KEY", pluginSpaceKey),
        new DBParam("PERMISSION_TYPE", permissionType),
        new DBParam("PERMISSION_ENTITY", permissionEntity)));
  }

  /**
   * Deletes every entry for the space, whatever its type. The length check skips the delete call
   * when no rows matched.
   */
  public void removePermissions(String pluginSpaceKey) {

    Query query = Query.select().where("SPACE_KEY = ?", pluginSpaceKey);

    SpacePermissions[] spacePermissions = activeObjects.find(SpacePermissions.class, query);

    if (spacePermissions.length != 0) {
      activeObjects.delete(spacePermissions);
      logger.debug("SpacePermission deleted");
    }
  }

  /**
   * Falls back to the key itself when no user is found for it, so a stale key still has something
   * to display.
   */
  public String getUserName(String userKey) {
    ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
    return user == null ? userKey : user.getName();
  }

  /**
   * Returns false when no user is authenticated on this thread. Otherwise returns true on the
   * first user entry or group entry that matches.
   */
  public boolean hasPermission(String pluginSpaceKey) {
    boolean result = false;
    //Check if current user is configured
    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    if (currentUser == null) {
      return result;
    }

    Map<String, String> userConfigured = getPermissionEntities(pluginSpaceKey, "user");

    for (Entry<String, String> entry : userConfigured.entrySet()) {
      logger.debug(
          "Checking configured user [" + entry.getKey() + "] with current user [" + currentUser
              .getKey().getStringValue() + "]");
      // Stored user entries are keys, so they are compared with the current user's key string, not
      // with the username.
      if (entry.getKey().equals(currentUser.getKey().getStringValue())) {
        result = true;
        break;
      }
    }

    // The group entries are queried only when no user entry matched, which saves a second query on
    // a direct match.
    if (!result) {
      //If not, check if current user is in a configured group
      Map<String, String> groupConfigured = getPermissionEntities(pluginSpaceKey, "group");
      for (Entry<String, String> entry : groupConfigured.entrySet()) {
        try {
          // For group rows the map value equals the stored entity, so this is the configured group
          // name.
          Group group = groupManager.getGroup(entry.getValue());
          // A group name that no longer resolves is skipped, and the remaining groups are still
          // checked.
          if (group == null) {
            logger.debug("Unable to find group");
            continue;
          }
          logger.debug(
              "isMember of " + group.getName() + " ? " + groupManager.hasMembership(group,
                  currentUser));
          if (groupManager.hasMembership(group,
              currentUser)) {
            result = true;
            break;
          }
        } catch (EntityException e) {
          logger.debug("Unable to find group", e);
        }
      }
    }

    return result;
  }

  /**
   * Removes all entries for the space with a single DELETE statement and logs the affected row
   * count. An ActiveObjectsException is logged and swallowed, so the caller gets no sign of
   * failure.
   */
  public void deletePermissionsBySpaceKey(String spaceKey  ) {
    logger.debug("Deleting SpacePermissions with SPACE_KEY [" + spaceKey + "]");
    try {
      int result = transactionTemplate
          .execute(() -> activeObjects.deleteWithSQL(SpacePermissions.class, "SPACE_KEY = ?", spaceKey));
      logger.debug("Deleted [" + result + "] SpacePermissions with SPACE_KEY [" + spaceKey + "]");

    } catch (ActiveObjectsException e) {
      logger.error("Error deleting SpacePermissions with SPACE_KEY [" + spaceKey + "]", e);
    }
  }


}
