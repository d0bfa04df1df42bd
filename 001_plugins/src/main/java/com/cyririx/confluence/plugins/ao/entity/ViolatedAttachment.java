package com.cyririx.confluence.plugins.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * An attachment version that failed the extension or mime type check.
 */
public interface ViolatedAttachment extends Entity {

    long getAttachmentId();

    int getVersion();

    Date getCreationDate();

    String getSpaceKey();

    String getExtension();

    String getMimeType();

    boolean getIsExtensionValid();

    boolean getIsMimeTypeValid();
}
