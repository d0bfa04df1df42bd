package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A space's download settings: the filter mode ("denylist" or "allowlist") with the message
 * shown on a denied download, and the attachment log mode ("default", "on", ...).
 */
public interface SpaceFilterMode extends Entity {

    String getSpaceKey();

    String getFilterMode();

    void setFilterMode(String filterMode);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    String getAttachmentLogMode();

    void setAttachmentLogMode(String attachmentLogMode);
}
