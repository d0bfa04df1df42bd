// Stand-in for Confluence's GeneralAttachmentCreateEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;

/** Published when a file is attached under a new name. */
public class GeneralAttachmentCreateEvent {
    private final Attachment attachment;

    public GeneralAttachmentCreateEvent(Attachment attachment) {
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public ContentEntityObject getAttachedTo() {
        return attachment.getContainer();
    }
}
