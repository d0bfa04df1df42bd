// Stands in for Confluence's plugin settings store: global settings kept in a map for the run.
package standin.host.services;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every call of createGlobalSettings gives a view of the same map, so a value put by one caller
 * is read by the next, as long as the host runs.
 */
public class MemoryPluginSettingsFactory implements PluginSettingsFactory {

    private final MapPluginSettings globalSettings = new MapPluginSettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }

    static final class MapPluginSettings implements PluginSettings {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // A null value removes the setting (the map cannot hold null).
            return value == null ? values.remove(key) : values.put(key, value);
        }
    }
}
