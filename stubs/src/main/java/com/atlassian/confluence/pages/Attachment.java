// Stand-in for Confluence's Attachment: only the members the plugins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * One version of a file attached to a page. All versions of one attachment share its id; the
 * host creates one object per version and stores its bytes apart.
 */
public class Attachment {
    private long id;
    private int version;
    private String fileName;
    private long fileSize;
    private String mediaType;
    private String versionComment;
    private Date creationDate;
    private ConfluenceUser creator;
    private ContentEntityObject container;
    private boolean deleted;

    public Attachment() {
    }

    public Attachment(long id, int version, String fileName, long fileSize, String mediaType,
                      String versionComment, Date creationDate, ConfluenceUser creator,
                      ContentEntityObject container) {
        this.id = id;
        this.version = version;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mediaType = mediaType;
        this.versionComment = versionComment;
        this.creationDate = creationDate;
        this.creator = creator;
        this.container = container;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    /** Every version carries the attachment's id, so the latest version's id is that id too. */
    public long getLatestVersionId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    /** When this version was uploaded. */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    /** The space of the page the file is attached to. */
    public Space getSpace() {
        return container instanceof Page page ? page.getSpace() : null;
    }

    public String getSpaceKey() {
        Space space = getSpace();
        return space == null ? null : space.getKey();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "attachment " + id + " \"" + fileName + "\" v." + version;
    }
}
