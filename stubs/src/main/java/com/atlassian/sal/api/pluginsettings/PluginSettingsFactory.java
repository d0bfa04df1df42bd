// Stand-in for Confluence's PluginSettingsFactory: only the members the plugins call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
