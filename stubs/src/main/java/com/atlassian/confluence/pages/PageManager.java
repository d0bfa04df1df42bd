// Stand-in for Confluence's PageManager: only the members the plugins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.Collection;

public interface PageManager {
    /** The content with this id, or null. */
    ContentEntityObject getById(long id);

    /** The page with this id, or null. */
    Page getPage(long id);

    /** The ids of every page of the space. */
    Collection<Long> getPageIds(Space space);
}
