// Stand-in for Confluence's SettingsManager: the site's one Settings.
package standin.host.content;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

class SettingsManagerImpl implements SettingsManager {
    private final ContentStore store;

    SettingsManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public Settings getGlobalSettings() {
        return store.getSettings();
    }
}
