// Stand-in for Confluence's ContentEntityManager: only the members the plugins call.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    /** The content with this id, or null. */
    ContentEntityObject getById(long id);
}
