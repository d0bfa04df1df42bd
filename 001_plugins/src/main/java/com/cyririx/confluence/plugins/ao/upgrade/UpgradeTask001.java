/*
 * Upgrades the Active Objects schema to model version 1: it migrates the SpaceScanned table, then
 * walks its rows in pages of 100 and gives every row whose type is null or empty the value
 * "missing".
 */
package com.cyririx.confluence.plugins.ao.upgrade;

import com.cyririx.confluence.plugins.ao.entity.SpaceScanned;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask001 implements ActiveObjectsUpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.ao.upgrade.UpgradeTask001");

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        logger.debug("Running upgrade task version [" + currentVersion + "]");
        // The migration runs before any find, so the type column exists when rows are read and
        // saved.
        ao.migrate(SpaceScanned.class);
        int offset = 0;
        SpaceScanned[] scannedSpaces = ao.find(SpaceScanned.class, Query.select().limit(100).offset(offset));
        while (scannedSpaces.length > 0) {
            for (SpaceScanned spaceScanned : scannedSpaces) {
                String type = spaceScanned.getType();
                logger.debug("SpaceScanned id [" + spaceScanned.getID() + "] type [" + type + "]");
                if (type == null || type.isEmpty()) {
                    logger.debug("Setting type to [missing]");
                    spaceScanned.setType("missing");
                    spaceScanned.save();
                }
            }
            // Paging is by offset with no filter, so saved rows keep their place; with 250 rows
            // the queries use offsets 0, 100, 200 and 300, and the empty fourth page ends the
            // loop.
            offset += 100;
            scannedSpaces = ao.find(SpaceScanned.class, Query.select().limit(100).offset(offset));
        }
    }
}
