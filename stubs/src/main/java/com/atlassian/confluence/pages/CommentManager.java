// Stand-in for Confluence's CommentManager: only the members the plugins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public interface CommentManager {
    /** Adds a comment by the thread's current user; parent null for a top-level comment. */
    Comment addCommentToObject(ContentEntityObject content, Comment parent, String body);
}
