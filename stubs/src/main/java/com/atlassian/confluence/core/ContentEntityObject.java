// Stand-in for Confluence's ContentEntityObject: only the members the plugins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of content (a page) that holds attachments. The host sets the id and title and keeps the
 * list of current attachments (the latest version of each, removed ones dropped).
 */
public abstract class ContentEntityObject {
    private long id;
    private String title;
    private final List<Attachment> attachments = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    /** The content type in lower case, e.g. "page". */
    public abstract String getType();

    /** The path of the content's view, relative to the base URL. */
    public abstract String getUrlPath();

    /** The path of the view that lists the content's attachments, relative to the base URL. */
    public abstract String getAttachmentsUrlPath();

    public List<Attachment> getAttachments() {
        synchronized (attachments) {
            return new ArrayList<>(attachments);
        }
    }

    // used by the host: adds the attachment, or puts this version in place of the one held
    public void addAttachment(Attachment attachment) {
        synchronized (attachments) {
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i).getId() == attachment.getId()) {
                    attachments.set(i, attachment);
                    return;
                }
            }
            attachments.add(attachment);
        }
    }

    // used by the host
    public void removeAttachment(Attachment attachment) {
        synchronized (attachments) {
            attachments.removeIf(a -> a.getId() == attachment.getId());
        }
    }

    @Override
    public String toString() {
        return getType() + " " + id + " \"" + title + "\"";
    }
}
