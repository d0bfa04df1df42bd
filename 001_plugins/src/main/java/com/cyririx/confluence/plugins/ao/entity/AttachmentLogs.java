package com.cyririx.confluence.plugins.ao.entity;

import java.sql.Timestamp;

import net.java.ao.Entity;

/**
 * One logged download. An attachment id of "-1" is a download of all the page's attachments.
 * The download time prints as "yyyy-MM-dd HH:mm:ss.S", which the log pages parse back.
 */
public interface AttachmentLogs extends Entity {

    String getPageId();

    String getAttachmentId();

    String getUserKey();

    String getSpaceKey();

    Timestamp getDownloadTime();

    String getAttachmentVersion();
}
