// Stand-in for Confluence's MacroUtils: only the members the plugins call.
package com.atlassian.confluence.renderer.radeox.macros;

import standin.host.CurrentRequest;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {

  private MacroUtils() {
  }

  /** A fresh, modifiable context holding the current request under "req" (when there is one). */
  public static Map<String, Object> defaultVelocityContext() {
    Map<String, Object> context = new HashMap<>();
    if (CurrentRequest.get() != null) {
      context.put("req", CurrentRequest.get());
    }
    return context;
  }
}
