// Stand-in for Confluence's SpacePermissionManager: answers from the seeded space permissions.
package standin.host.content;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

class SpacePermissionManagerImpl implements SpacePermissionManager {
    private final ContentStore store;

    SpacePermissionManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public boolean hasPermission(String permissionType, Space space, ConfluenceUser user) {
        return store.hasSpacePermission(permissionType, space, user);
    }
}
