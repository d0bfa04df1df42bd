// Stand-in for Confluence's PermissionManager: only the members the plugins call.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    /** Whether the user (null for anonymous) holds the permission on the target (a Space). */
    boolean hasPermission(ConfluenceUser user, Permission permission, Object target);

    boolean isConfluenceAdministrator(ConfluenceUser user);

    boolean isSystemAdministrator(ConfluenceUser user);
}
