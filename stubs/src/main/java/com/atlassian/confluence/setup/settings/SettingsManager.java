// Stand-in for Confluence's SettingsManager: only the members the plugins call.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
