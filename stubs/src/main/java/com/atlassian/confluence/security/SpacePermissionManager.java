// Stand-in for Confluence's SpacePermissionManager: only the members the plugins call.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface SpacePermissionManager {
    /** Whether the user holds the named space permission (e.g. "VIEWSPACE", "SETSPACEPERMISSIONS"). */
    boolean hasPermission(String permissionType, Space space, ConfluenceUser user);
}
