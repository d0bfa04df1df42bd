package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A size limit for one extension (and its mime type) in one group. Group id 0 is any logged-in
 * user and -1 is anonymous; the extension "Others" is the group's fallback.
 */
public interface FileSizeLimit extends Entity {

    int getGroupId();

    String getExtension();

    void setExtension(String extension);

    String getMimeType();

    void setMimeType(String mimeType);

    long getSizeLimit();

    void setSizeLimit(long sizeLimit);

    String getSizeUnit();

    void setSizeUnit(String sizeUnit);
}
