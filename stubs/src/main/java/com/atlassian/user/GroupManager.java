// Stand-in for Confluence's GroupManager: only the members the plugins call.
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;

public interface GroupManager {
    /** The group with this name, or null. */
    Group getGroup(String groupName) throws EntityException;

    boolean hasMembership(Group group, ConfluenceUser user);
}
