// Stand-in for Confluence's CommentManager, over the stand-in's content store.
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;

class CommentManagerImpl implements CommentManager {
    private final ContentStore store;

    CommentManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        // the page view lists a page's comments flat, so a reply keeps no link to its parent
        return store.addComment(content, body);
    }
}
