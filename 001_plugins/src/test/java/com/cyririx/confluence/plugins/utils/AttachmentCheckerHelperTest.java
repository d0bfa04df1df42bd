/*
 * Pins the exact strings returned by AttachmentCheckerHelper's static size, number and extension
 * helpers. The conversions are meant to round-trip: convertToBytes turns a form value and a unit
 * into a whole byte count, and formatSizeInUnit turns that count back into the same two-decimal
 * figure.
 */
package com.cyririx.confluence.plugins.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AttachmentCheckerHelperTest {

    @Test
    void sizeInUnitIsABareTwoDecimalNumber() {
        // 1572864 / 1024² = 1.5, and the unit's case is ignored, as the "kb" call on the next line
        // shows.
        assertEquals("1.50", AttachmentCheckerHelper.formatSizeInUnit(1572864L, "MB", 2));
        assertEquals("1.50", AttachmentCheckerHelper.formatSizeInUnit(1536L, "kb", 2));
        // too small for the unit: the "0.00" that callers test for
        assertEquals("0.00", AttachmentCheckerHelper.formatSizeInUnit(100L, "MB", 2));
        // no grouping separator, so Double.parseDouble and Long.parseLong read it back
        assertEquals("5242880.00", AttachmentCheckerHelper.formatSizeInUnit(5L * 1024 * 1024 * 1024, "KB", 2));
        // With zero decimals no point is printed: 10485760 / 1024² = 10.
        assertEquals("10", AttachmentCheckerHelper.formatSizeInUnit(10L * 1024 * 1024, "MB", 0));
    }

    @Test
    void fileSizeTakesTheLargestFittingUnit() {
        // 512 is below 1024, so it stays in bytes. 1536 / 1024 = 1.5 KB, and 3 × 1024³ reaches GB.
        assertEquals("512.00 B", AttachmentCheckerHelper.formatFileSize(512L, 2));
        assertEquals("1.50 KB", AttachmentCheckerHelper.formatFileSize(1536L, 2));
        assertEquals("3.00 GB", AttachmentCheckerHelper.formatFileSize(3L * 1024 * 1024 * 1024, 2));
    }

    @Test
    void convertsToWholeBytes() {
        assertEquals("1572864", AttachmentCheckerHelper.convertToBytes("1.5", "MB"));
        assertEquals("10240", AttachmentCheckerHelper.convertToBytes("10", "KB"));
        // Text that does not parse gives an empty string rather than an exception, and the long
        // overload returns a long.
        assertEquals("", AttachmentCheckerHelper.convertToBytes("abc", "MB"));
        assertEquals(2097152L, AttachmentCheckerHelper.convertToBytes(2L, "MB"));
        // what the config form shows is read back to the same value
        String bytes = AttachmentCheckerHelper.convertToBytes("12.34", "GB");
        // 12.34 × 1024³ = 13249974108.16 bytes. It is made a whole number of bytes, yet it still
        // formats back to 12.34.
        assertEquals("12.34", AttachmentCheckerHelper.formatSizeInUnit(Long.parseLong(bytes), "GB", 2));
    }

    @Test
    void sanitizingKeepsDigitsAndTheFirstPoint() {
        assertEquals("1024.50", AttachmentCheckerHelper.sanitizeNumber("1,024.50 MB"));
        // Only the first point is kept, so "1.2.3" becomes "1.23". Commas, spaces and letters are
        // dropped.
        assertEquals("1.23", AttachmentCheckerHelper.sanitizeNumber("1.2.3"));
        assertEquals("", AttachmentCheckerHelper.sanitizeNumber(null));
        assertEquals("", AttachmentCheckerHelper.sanitizeNumber(" . "));
    }

    @Test
    void extensionsAreDottedLowerCaseAndUnique() {
        // Entries are split on commas and spaces, lower-cased and given a leading dot. JPG and jpg
        // collapse into one .jpg in its first position, and empty entries vanish.
        assertEquals(".jpg,.png,.gif", AttachmentCheckerHelper.normalizeExtensions("JPG, .png,,jpg gif"));
        assertEquals("", AttachmentCheckerHelper.normalizeExtensions(" , . "));
        assertTrue(AttachmentCheckerHelper.isEmpty("  "));
        assertFalse(AttachmentCheckerHelper.isEmpty(".exe"));
    }
}
