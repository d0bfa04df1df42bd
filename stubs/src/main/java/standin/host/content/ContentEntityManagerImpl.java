// Stand-in for Confluence's ContentEntityManager, over the stand-in's content store (its only
// content with attachments is pages).
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;

class ContentEntityManagerImpl implements ContentEntityManager {
    private final ContentStore store;

    ContentEntityManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return store.getPage(id);
    }
}
