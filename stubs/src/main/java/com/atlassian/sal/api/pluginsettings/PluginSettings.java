// Stand-in for Confluence's PluginSettings: only the members the plugins call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** The stored value, or null. */
    Object get(String key);

    /** Stores the value (null removes the key); returns the value it replaced. */
    Object put(String key, Object value);
}
