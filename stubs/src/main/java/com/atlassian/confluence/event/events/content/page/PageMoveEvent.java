// Stand-in for Confluence's PageMoveEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

/** Published after a page (with its descendants) has been moved. */
public class PageMoveEvent {
    private final Page page;
    private final Space oldSpace;
    private final List<Page> movedPageList;

    public PageMoveEvent(Page page, Space oldSpace, List<Page> movedPageList) {
        this.page = page;
        this.oldSpace = oldSpace;
        this.movedPageList = movedPageList;
    }

    /** The moved page, already in its new space. */
    public Page getPage() {
        return page;
    }

    public Space getOldSpace() {
        return oldSpace;
    }

    /** Whether the page changed space. */
    public boolean isMovedSpace() {
        return !page.getSpace().getKey().equals(oldSpace.getKey());
    }

    /** The moved page and its descendants. */
    public List<Page> getMovedPageList() {
        return movedPageList;
    }
}
