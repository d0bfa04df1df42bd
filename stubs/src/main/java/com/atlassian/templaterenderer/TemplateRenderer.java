// Stand-in for Confluence's TemplateRenderer: only the members the plugins call.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;

public interface TemplateRenderer {

  /** Renders the template (a resource of the calling plugin) to the writer. */
  void render(String templateName, Writer writer) throws RenderingException, IOException;
}
