// Stand-in for Confluence's GeneralAttachmentRemoveEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/** Published when an attachment is removed with all its versions. */
public class GeneralAttachmentRemoveEvent {
    private final Attachment attachment;

    public GeneralAttachmentRemoveEvent(Attachment attachment) {
        this.attachment = attachment;
    }

    /** The latest version of the removed attachment. */
    public Attachment getAttachment() {
        return attachment;
    }
}
