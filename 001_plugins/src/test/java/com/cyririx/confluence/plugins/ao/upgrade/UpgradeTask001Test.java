package com.cyririx.confluence.plugins.ao.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.StandInHost;

/** J38: enabling the plugin runs its <ao> module's upgrade task, as Confluence does. */
class UpgradeTask001HostTest {

    @Test
    void hostRunsUpgradeTask001WhenItEnablesThePlugin() throws Exception {
        Path classes = Path.of(UpgradeTask001.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StandInHost host = StandInHost.start(0, null, Files.createTempDirectory("ao-upgrade-test"), List.of(classes));
        try {
            MemoryActiveObjects ao = host.plugin("com.cyririx.confluence.plugins.AttachmentChecker4CONF")
                    .context().getBean(MemoryActiveObjects.class);
            assertEquals("1", ao.getModelVersion().toString());
        } finally {
            host.stop();
        }
    }
}
