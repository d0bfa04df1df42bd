// Stand-in for Confluence's SAL UserManager: system administrators are the members of
// confluence-administrators.
package standin.host.content;

import com.atlassian.sal.api.user.UserManager;

class SalUserManager implements UserManager {
    private final ContentStore store;

    SalUserManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return store.isAdministrator(store.getUser(username));
    }
}
