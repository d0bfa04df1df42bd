/*
 * Runs both services on one in-memory store that is new for each test. There is no host.
 */
package com.cyririx.confluence.plugins.ao.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.ao.entity.AttachmentLogs;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.services.SimpleTransactionTemplate;

/** A space's download filter and log settings, and its download log. */
class SpaceDownloadSettingsTest {

    private final MemoryActiveObjects ao = new MemoryActiveObjects();

    private final SpaceFilterModeService modes = new SpaceFilterModeService(ao, new SimpleTransactionTemplate());

    private final AttachmentLogsService logs = new AttachmentLogsService(ao, new SimpleTransactionTemplate());

    @Test
    void unsetSpacesAreDenylistWithDefaultLoggingUntilSaved() {
        // With no row stored, getSpaceFilterMode gives null while getFilterMode falls back to
        // "denylist", for a null key as well.
        assertNull(modes.getSpaceFilterMode("DS"));
        assertEquals("denylist", modes.getFilterMode("DS"));
        assertEquals("denylist", modes.getFilterMode(null));
        assertEquals("default", modes.getAttachmentLogMode("DS"));

        modes.updateAttachmentLogMode("DS", "on");
        modes.saveFilterMode("DS", "allowlist", "Ask the space admin");
        assertEquals("allowlist", modes.getFilterMode("DS"));
        assertEquals("Ask the space admin", modes.getErrorMessage("DS"));
        assertEquals("on", modes.getAttachmentLogMode("DS"));
        // Settings are kept per space key, so TEAM still has the default.
        assertEquals("denylist", modes.getFilterMode("TEAM"));

        // deleteSettingMode resets only the log mode; the filter mode row is removed on its own by
        // deleteSpaceFilterMode.
        modes.deleteSettingMode("DS");
        assertEquals("default", modes.getAttachmentLogMode("DS"));
        modes.deleteSpaceFilterMode("DS");
        assertNull(modes.getSpaceFilterMode("DS"));
    }

    @Test
    void downloadLogIsKeptPerSpaceNewestFirstWithAParseableTime() throws Exception {
        logs.addAttachmentLog("1001", "10001", "key1", "DS", "1");
        // A log with attachment id "-1" and a null last argument is still stored.
        logs.addAttachmentLog("1001", "-1", "key2", "DS", null);
        logs.addAttachmentLog("2001", "10002", "key1", "TEAM", "2");

        List<AttachmentLogs> ds = logs.getAttachmentLogs("DS");
        // Newest first: the second DS log comes before the first.
        assertEquals(List.of("-1", "10001"), ds.stream().map(AttachmentLogs::getAttachmentId).toList());
        String time = ds.get(0).getDownloadTime().toString();
        // The download time's string form must parse with this pattern and lie within a minute of
        // now.
        long parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(time).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - parsed) < 60_000, time);

        // Purging is per space: TEAM keeps its log.
        logs.purgeAttachmentLogs("DS");
        assertTrue(logs.getAttachmentLogs("DS").isEmpty());
        assertEquals(1, logs.getAttachmentLogs("TEAM").size());
    }
}
