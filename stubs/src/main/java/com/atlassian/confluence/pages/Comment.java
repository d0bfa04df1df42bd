// Stand-in for Confluence's Comment: a comment on a page, as the host's page view lists it.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class Comment {
    private final long id;
    private final ContentEntityObject container;
    private final Comment parent;
    private final String bodyAsString;
    private final ConfluenceUser creator;
    private final Date creationDate;

    public Comment(long id, ContentEntityObject container, Comment parent, String bodyAsString,
                   ConfluenceUser creator, Date creationDate) {
        this.id = id;
        this.container = container;
        this.parent = parent;
        this.bodyAsString = bodyAsString;
        this.creator = creator;
        this.creationDate = creationDate;
    }

    public long getId() {
        return id;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public Comment getParent() {
        return parent;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    /** Null for an anonymous comment. */
    public ConfluenceUser getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
