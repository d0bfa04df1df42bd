// Stand-in for Confluence's GroupManager, over the stand-in's seeded groups.
package standin.host.content;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

class GroupManagerImpl implements GroupManager {
    private final ContentStore store;

    GroupManagerImpl(ContentStore store) {
        this.store = store;
    }

    /** The group, or null when there is none of that name. */
    @Override
    public Group getGroup(String groupName) {
        return store.getGroup(groupName);
    }

    @Override
    public boolean hasMembership(Group group, ConfluenceUser user) {
        return group != null && user != null && store.isMember(group.getName(), user.getName());
    }
}
