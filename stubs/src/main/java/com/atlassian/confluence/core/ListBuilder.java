// Stand-in for Confluence's ListBuilder: only the members the plugins call.
package com.atlassian.confluence.core;

import java.util.List;

/** A list that is fetched in slices. */
public interface ListBuilder<T> {
    /** The elements from startIndex to endIndex, both included (clipped to the list). */
    List<T> getRange(int startIndex, int endIndex);

    /** At most maxResults elements, starting at startIndex. */
    List<T> getPage(int startIndex, int maxResults);

    /** The number of elements. */
    int getAvailableSize();
}
