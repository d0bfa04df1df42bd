// Stand-in for Confluence's AttachmentManager: only the members the plugins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AttachmentManager {
    /** The latest version of the attachment with this id (flagged deleted once removed), or null. */
    Attachment getAttachment(long id);

    /** The latest version of the page's attachment with this file name, or null. */
    Attachment getAttachment(ContentEntityObject content, String fileName);

    /** Every version of the attachment, oldest first (still answered after its removal). */
    List<Attachment> getAllVersions(Attachment attachment);

    /** The stored bytes of this version, or null when they are missing; the caller closes the stream. */
    InputStream getAttachmentData(Attachment attachment);

    /**
     * Stores data as a new attachment (previousVersion null) or as the next version of
     * previousVersion's attachment (e.g. a placeholder replacing an infected file), and publishes
     * the attachment create or update event. Set the file name, container (for a new attachment),
     * version comment and media type on the attachment; id, version, size, creator (the current
     * user) and creation date are filled in.
     */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    /**
     * Removes this version (its id and version number) and publishes the version remove event;
     * the only version is removed as the whole attachment.
     */
    void removeAttachmentVersionFromServer(Attachment attachment);
}
