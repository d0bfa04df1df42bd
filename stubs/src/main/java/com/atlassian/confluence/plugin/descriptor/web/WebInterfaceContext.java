// Stand-in for Confluence's WebInterfaceContext: only the members the plugins call.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/** What a web-item condition is asked about: the current user and space. */
public interface WebInterfaceContext {

    ConfluenceUser getCurrentUser();

    Space getSpace();
}
