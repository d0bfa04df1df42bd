// Stand-in for Confluence's AttachmentManager, over the stand-in's content store: each version's
// bytes are a file under <home>/attachments/<attachmentId>/<version>.
package standin.host.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class AttachmentManagerImpl implements AttachmentManager {
    private final ContentStore store;

    AttachmentManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public Attachment getAttachment(long id) {
        return store.getAttachment(id);
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        if (content == null || fileName == null) {
            return null;
        }
        return content.getAttachments().stream().filter(a -> fileName.equals(a.getFileName())).findFirst().orElse(null);
    }

    @Override
    public List<Attachment> getAllVersions(Attachment attachment) {
        return store.getAllVersions(attachment.getId());
    }

    /** Null when the version's file is missing. */
    @Override
    public InputStream getAttachmentData(Attachment attachment) {
        return store.getAttachmentData(attachment);
    }

    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        store.saveAttachment(attachment, previousVersion, data);
    }

    @Override
    public void removeAttachmentVersionFromServer(Attachment attachment) {
        store.removeAttachmentVersion(attachment);
    }
}
