package com.cyririx.confluence.plugins.ao.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyririx.confluence.plugins.ao.entity.SpaceScanned;

import java.util.List;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;

/** The Active Objects schema upgrade: scanned-space rows stored without a type get the type "missing". */
class UpgradeTask001Test {

    @Test
    void upgradeGivesScannedSpacesWithoutATypeTheTypeMissing() {
        MemoryActiveObjects ao = new MemoryActiveObjects();
        int untyped = ao.create(SpaceScanned.class, new DBParam("SPACE_KEY", "DS"), new DBParam("TYPE", "")).getID();
        int typed = ao.create(SpaceScanned.class, new DBParam("SPACE_KEY", "TEAM"), new DBParam("TYPE", "violation")).getID();

        // the host's own call when it enables a plugin with an <ao> module
        ao.runUpgradeTasks(List.of(new UpgradeTask001()));

        assertEquals("missing", ao.get(SpaceScanned.class, untyped).getType());
        assertEquals("violation", ao.get(SpaceScanned.class, typed).getType());
    }
}
