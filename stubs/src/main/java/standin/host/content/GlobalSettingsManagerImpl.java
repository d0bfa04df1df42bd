// Stand-in for Confluence's GlobalSettingsManager: the site's one Settings.
package standin.host.content;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.setup.settings.Settings;

/**
 * Hands out the store's in-memory Settings; Confluence reads saved site settings.
 */
class GlobalSettingsManagerImpl implements GlobalSettingsManager {
    private final ContentStore store;

    GlobalSettingsManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public Settings getGlobalSettings() {
        return store.getSettings();
    }
}
