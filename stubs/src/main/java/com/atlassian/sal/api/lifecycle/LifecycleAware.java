// Stand-in for Confluence's LifecycleAware (SAL): only the members the plugins call.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

  /** Called once the plugin is enabled and the host has started. */
  void onStart();

  /** Called when the plugin is stopped. */
  void onStop();
}
