package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * Marks a space as done by a scanner; the type says which one ("missing" or "violation").
 */
public interface SpaceScanned extends Entity {

    String getSpaceKey();

    String getType();

    void setType(String type);
}
