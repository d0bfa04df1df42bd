// Stand-in for Confluence's PermissionManager: answers from group membership and the seeded
// space permissions; members of confluence-administrators may do everything.
package standin.host.content;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

class PermissionManagerImpl implements PermissionManager {
    private final ContentStore store;

    PermissionManagerImpl(ContentStore store) {
        this.store = store;
    }

    /** VIEW is the space's VIEWSPACE, ADMINISTER its SETSPACEPERMISSIONS; a page answers for its space. */
    @Override
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        Space space = target instanceof Page page ? page.getSpace() : target instanceof Space s ? s : null;
        String type = permission == Permission.ADMINISTER ? ContentStore.SETSPACEPERMISSIONS : ContentStore.VIEWSPACE;
        return store.hasSpacePermission(type, space, user);
    }

    @Override
    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return store.isAdministrator(user);
    }

    @Override
    public boolean isSystemAdministrator(ConfluenceUser user) {
        return store.isAdministrator(user);
    }
}
