/*
 * Describes one attachment for a REST response. The constructor fills identity, version and file
 * details, and callers then add the type, trash and deleted state, validation results and the
 * linked space, page and creator through setters. Fields are serialized under the element names
 * given in their annotations. ResultBean.addAttachment and addAttachments wrap instances of this
 * class into its paged item list.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class AttachmentBean implements Serializable {

    @XmlElement(name = "id")
    private final long id;

    @XmlElement(name = "creationDate")
    private final String creationDate;

    @XmlElement(name = "version")
    private final int version;

    @XmlElement(name = "fileName")
    private final String fileName;

    @XmlElement(name = "fileSize")
    private final String fileSize;

    /**
     * Not final, unlike the fields above, because setFileLocation can replace it after
     * construction.
     */
    @XmlElement(name = "fileLocation")
    private String fileLocation;

    @XmlElement(name = "extension")
    private String extension;

    @XmlElement(name = "mimeType")
    private String mimeType;

    @XmlElement(name = "isInTrash")
    private boolean isInTrash;

    @XmlElement(name = "isDeleted")
    private boolean isDeleted;

    /**
     * Boxed Boolean, so both validity flags stay null until setFileTypeViolation runs.
     */
    @XmlElement(name = "isExtensionValid")
    private Boolean isExtensionValid;

    @XmlElement(name = "isMimeTypeValid")
    private Boolean isMimeTypeValid;

    @XmlElement(name = "space")
    private SpaceBean space;

    @XmlElement(name = "page")
    private PageBean page;

    @XmlElement(name = "creator")
    private UserBean creator;

    /**
     * fileSize arrives as a preformatted String rather than a number. The trash and deleted flags
     * start false, and the type, validation and link fields start null.
     */
    public AttachmentBean(
            long id,
            String creationDate,
            int version,
            String fileName,
            String fileSize,
            String fileLocation
        ) {
        this.id = id;
        this.creationDate = creationDate;
        this.version = version;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileLocation = fileLocation;
        this.isInTrash = false;
        this.isDeleted = false;
    }

    public long getId() {
        return id;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public int getVersion() {
        return version;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Extension and MIME type have no separate setters, so the pair is always set together by this
     * call.
     */
    public void setFileType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public boolean isInTrash() {
        return isInTrash;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsInTrash(boolean isInTrash) {
        this.isInTrash = isInTrash;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public SpaceBean getSpace() {
        return space;
    }

    public void setSpace(SpaceBean space) {
        this.space = space;
    }

    public PageBean getPage() {
        return page;
    }

    public void setPage(PageBean page) {
        this.page = page;
    }

    public UserBean getCreator() {
        return creator;
    }

    public void setCreator(UserBean creator) {
        this.creator = creator;
    }

    public boolean isExtensionValid() {
        return isExtensionValid;
    }

    public boolean isMimeTypeValid() {
        return isMimeTypeValid;
    }

    /**
     * Stores the outcome of a file-type check. Both arguments are primitive booleans, so after
     * this call neither flag is null.
     */
    public void setFileTypeViolation(boolean isExtensionValid, boolean isMimeTypeValid) {
        this.isExtensionValid = isExtensionValid;
        this.isMimeTypeValid = isMimeTypeValid;
    }

    @Override
    public String toString() {
        // Lists the scalar fields only; type, validation, space, page and creator are left out of
        // the text.
        return "AttachmentBean {" +
                "id=" + id +
                ", creationDate='" + creationDate + '\'' +
                ", version=" + version +
                ", fileName='" + fileName + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", fileLocation='" + fileLocation + '\'' +
                ", isInTrash=" + isInTrash +
                ", isDeleted=" + isDeleted +
            '}';
    }

}
