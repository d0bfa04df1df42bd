// Stand-in for Confluence's PluginAccessor: answers from the plugins this host has enabled.
package standin.host;

import com.atlassian.plugin.PluginAccessor;

import java.util.Set;

class HostPluginAccessor implements PluginAccessor {

  private final Set<String> enabled;

  HostPluginAccessor(Set<String> enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean isPluginEnabled(String pluginKey) {
    return enabled.contains(pluginKey);
  }
}
