// Stand-in for Confluence's PageManager, over the stand-in's content store.
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;

import java.util.Collection;

class PageManagerImpl implements PageManager {
    private final ContentStore store;

    PageManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return store.getPage(id);
    }

    @Override
    public Page getPage(long id) {
        return store.getPage(id);
    }

    @Override
    public Collection<Long> getPageIds(Space space) {
        return store.getPageIds(space);
    }
}
