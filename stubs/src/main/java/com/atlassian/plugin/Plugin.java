// Stand-in for Confluence's Plugin: only the members the plugins call.
package com.atlassian.plugin;

public interface Plugin {

  /** The key of atlassian-plugin.xml. */
  String getKey();
}
