// Stand-in for Confluence's SpaceManager: only the members the plugins call.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;

public interface SpaceManager {
    /** The space with this key, or null (also for a null key). */
    Space getSpace(String key);

    /** The key of the space that holds the page, or null. */
    String getSpaceFromPageId(long pageId);

    ListBuilder<Space> getSpaces(SpacesQuery query);
}
