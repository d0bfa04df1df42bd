package com.cyririx.confluence.plugins.ao.entity;

import java.util.Date;

import net.java.ao.Entity;

/**
 * An attachment version whose stored data could not be read, found by the missing attachment
 * scanner in the given space.
 */
public interface MissingAttachment extends Entity {

    long getAttachmentId();

    int getVersion();

    Date getCreationDate();

    String getSpaceKey();
}
