// Stand-in for Confluence's PluginAccessor: only the members the plugins call.
package com.atlassian.plugin;

public interface PluginAccessor {

  boolean isPluginEnabled(String pluginKey);
}
