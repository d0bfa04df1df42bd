// Stand-in for Confluence's ConversionContext: only the members the plugins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {

  /** The content being rendered (the page of the page view). */
  ContentEntityObject getEntity();
}
