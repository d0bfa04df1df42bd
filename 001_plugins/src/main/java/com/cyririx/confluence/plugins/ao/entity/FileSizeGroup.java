package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A group whose members get their own file size limits (FileSizeLimit.GROUP_ID holds its id).
 */
public interface FileSizeGroup extends Entity {

    String getGroup();

    void setGroup(String group);
}
