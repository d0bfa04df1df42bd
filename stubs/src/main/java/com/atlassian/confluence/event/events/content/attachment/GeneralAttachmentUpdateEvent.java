// Stand-in for Confluence's GeneralAttachmentUpdateEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;

/** Published when a new version of an attachment is stored. */
public class GeneralAttachmentUpdateEvent {
    private final Attachment oldAttachment;
    private final Attachment newAttachment;

    public GeneralAttachmentUpdateEvent(Attachment oldAttachment, Attachment newAttachment) {
        this.oldAttachment = oldAttachment;
        this.newAttachment = newAttachment;
    }

    /** The new version. */
    public Attachment getAttachment() {
        return newAttachment;
    }

    public Attachment getOld() {
        return oldAttachment;
    }

    public Attachment getNew() {
        return newAttachment;
    }

    public ContentEntityObject getAttachedTo() {
        return newAttachment.getContainer();
    }
}
