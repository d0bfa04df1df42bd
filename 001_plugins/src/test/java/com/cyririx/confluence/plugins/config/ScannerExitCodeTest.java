/*
 * Checks how AttachmentCheckerConfig maps a scanner path to the scanner it detects and to the exit
 * code that means an infection. infected saves the path as the scanner setting with an empty
 * second value and then asks isInfected. Each call therefore reflects only the path just saved.
 */
package com.cyririx.confluence.plugins.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.host.services.MapCacheManager;
import standin.host.services.MemoryPluginSettingsFactory;

/** Which scanner the path names, and which of its exit codes means an infection rather than an error. */
class ScannerExitCodeTest {

    private final AttachmentCheckerConfig config = new AttachmentCheckerConfig(new MapCacheManager(), null, null, null,
            new MemoryPluginSettingsFactory(), null, null, null);

    private boolean infected(String scannerPath, int exitCode) {
        config.saveScannerSettings(scannerPath, "");
        return config.isInfected(exitCode, scannerPath);
    }

    @Test
    void eachKnownScannerHasItsOwnInfectionCode() {
        // The infection code depends on the scanner: 1 for clamscan and clamdscan, 3 for savscan,
        // 13 for uvscan, 50 for esets_scan and 72 for kesl-control. Other non-zero codes from
        // savscan and kesl-control are not infections.
        assertTrue(infected("/usr/bin/clamscan", 1));
        assertFalse(infected("/usr/bin/clamscan", 2)); // clamscan's error, e.g. a missing database
        assertTrue(infected("/usr/bin/clamdscan", 1));
        assertTrue(infected("/opt/sophos/bin/savscan", 3));
        assertFalse(infected("/opt/sophos/bin/savscan", 1));
        assertTrue(infected("/usr/local/uvscan/uvscan", 13));
        assertTrue(infected("/opt/eset/esets/sbin/esets_scan", 50));
        assertTrue(infected("/opt/kaspersky/kesl/bin/kesl-control", 72));
        assertFalse(infected("/opt/kaspersky/kesl/bin/kesl-control", 1));
    }

    @Test
    void anUnknownScannerCountsEveryFailureAsAnInfection() {
        // A path that names no known scanner is reported as "unknown", and its exit code 2 counts
        // as an infection. Saving a clamscan path then changes the detected name.
        assertTrue(infected("/opt/other/avscan", 2));
        assertEquals("unknown", config.getScannerDetected());
        config.saveScannerSettings("/usr/bin/clamscan", "");
        assertEquals("ClamAV", config.getScannerDetected());
    }
}
