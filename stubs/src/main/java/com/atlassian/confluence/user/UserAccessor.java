// Stand-in for Confluence's UserAccessor: only the members the plugins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;

public interface UserAccessor {
    /** The user with this key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    /** The user with this name, or null. */
    ConfluenceUser getUserByName(String name);

    /** The members of the group. */
    List<ConfluenceUser> getMembers(Group group);

    /** Whether the user is a member of the group (false when either is unknown). */
    boolean hasMembership(String groupName, String userName);
}
