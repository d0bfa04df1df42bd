package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A user (by user key) or group (by name) listed for a space's download filter; the permission
 * type is "user" or "group".
 */
public interface SpacePermissions extends Entity {

    String getSpaceKey();

    String getPermissionType();

    String getPermissionEntity();
}
