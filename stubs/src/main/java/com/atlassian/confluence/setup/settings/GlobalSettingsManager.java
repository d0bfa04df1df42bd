// Stand-in for Confluence's GlobalSettingsManager: only the members the plugins call.
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {
    Settings getGlobalSettings();
}
