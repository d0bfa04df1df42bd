package com.cyririx.confluence.plugins.ao.entity;

import net.java.ao.Entity;

/**
 * A space queued to have its attachment counts updated by the next calculation job.
 */
public interface SpaceToUpdate extends Entity {

    String getSpaceKey();
}
