// Stand-in for Confluence's ConfluenceWebResourceManager: only the members the plugins call.
package com.atlassian.confluence.plugin.webresource;

public interface ConfluenceWebResourceManager {

  /** Asks for the web resources of the given context to be included in the page being rendered. */
  void requireResourcesForContext(String context);
}
