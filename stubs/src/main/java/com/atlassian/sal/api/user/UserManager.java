// Stand-in for Confluence's UserManager: only the members the plugins call.
package com.atlassian.sal.api.user;

public interface UserManager {
    /** Whether the user with this name is a system administrator. */
    boolean isSystemAdmin(String username);
}
