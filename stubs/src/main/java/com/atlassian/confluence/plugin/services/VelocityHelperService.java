// Stand-in for Confluence's VelocityHelperService: only the members the plugins call.
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {

  /** Renders the template (a resource of the calling plugin) with the given context. */
  String getRenderedTemplate(String templateName, Map<String, Object> context);
}
