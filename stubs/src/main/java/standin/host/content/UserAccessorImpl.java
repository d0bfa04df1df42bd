// Stand-in for Confluence's UserAccessor, over the stand-in's seeded users and groups.
package standin.host.content;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;

class UserAccessorImpl implements UserAccessor {
    private final ContentStore store;

    UserAccessorImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return store.getUserByKey(key);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return store.getUser(name);
    }

    @Override
    public List<ConfluenceUser> getMembers(Group group) {
        return group == null ? List.of() : store.getMembers(group.getName());
    }

    @Override
    public boolean hasMembership(String groupName, String userName) {
        return store.isMember(groupName, userName);
    }
}
