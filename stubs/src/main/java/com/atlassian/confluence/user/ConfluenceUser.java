// Stand-in for Confluence's ConfluenceUser: only the members the plugins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    UserKey getKey();

    String getName();

    String getFullName();

    String getEmail();
}
