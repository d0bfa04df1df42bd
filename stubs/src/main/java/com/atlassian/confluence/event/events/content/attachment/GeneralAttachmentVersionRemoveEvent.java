// Stand-in for Confluence's GeneralAttachmentVersionRemoveEvent: only the members the plugins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

/** Published when one version of an attachment is removed. */
public class GeneralAttachmentVersionRemoveEvent {
    private final Attachment attachment;

    public GeneralAttachmentVersionRemoveEvent(Attachment attachment) {
        this.attachment = attachment;
    }

    /** The removed version. */
    public Attachment getAttachment() {
        return attachment;
    }
}
