// Stand-in for Confluence's Comment: a comment on a page, as the host's page view lists it.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.ConfluenceUser;

public class Comment {
    private final String bodyAsString;
    private final ConfluenceUser creator;

    public Comment(String bodyAsString, ConfluenceUser creator) {
        this.bodyAsString = bodyAsString;
        this.creator = creator;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    /** Null for an anonymous comment. */
    public ConfluenceUser getCreator() {
        return creator;
    }
}
