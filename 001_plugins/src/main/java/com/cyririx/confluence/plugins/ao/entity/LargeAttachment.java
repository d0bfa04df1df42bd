package com.cyririx.confluence.plugins.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * An attachment version at or over the large attachment size, with the names shown in the
 * tracker kept as they were when it was uploaded.
 */
public interface LargeAttachment extends Entity {

    long getAttachmentId();

    int getVersion();

    String getFileName();

    long getFileSize();

    Date getCreationDate();

    String getUserKey();

    String getUsername();

    String getUserDisplayName();

    long getContentId();

    String getPageTitle();

    String getSpaceKey();

    String getSpaceName();
}
