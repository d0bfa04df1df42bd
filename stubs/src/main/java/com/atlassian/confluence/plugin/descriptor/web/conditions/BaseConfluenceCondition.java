// Stand-in for Confluence's BaseConfluenceCondition: only the members the plugins call.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

/** A web-item condition: whether the item is shown in the given context. */
public abstract class BaseConfluenceCondition {

    public abstract boolean shouldDisplay(WebInterfaceContext context);
}
