package com.cyririx.confluence.plugins.utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Size and text helpers shared by the settings forms, the REST resources and the jobs. Sizes are
 * counted in powers of 1024: 1 KB is 1024 bytes, 1 MB is 1024 KB, and so on.
 */
public class AttachmentCheckerHelper {
    private AttachmentCheckerHelper() {
    }

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.AttachmentCheckerHelper");

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes in one unit ("B", "KB", "MB", "GB" or "TB", any case). An unknown or missing unit
     * counts as bytes.
     */
    private static BigDecimal bytesPerUnit(String unit) {
        String key = unit == null ? "" : unit.trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(key)) {
                return BigDecimal.valueOf(1024L).pow(i);
            }
        }
        logger.debug("Unknown unit [" + unit + "], reading the value as bytes");
        return BigDecimal.ONE;
    }

    /**
     * The byte count in the given unit as a bare number with exactly `decimals` decimals, rounded
     * half up, with no grouping and no unit: 1572864 bytes in "MB" with 2 decimals gives "1.50",
     * and 100 bytes gives "0.00".
     */
    public static String formatSizeInUnit(long bytes, String unit, int decimals) {
        return BigDecimal.valueOf(bytes)
                .divide(bytesPerUnit(unit), decimals, RoundingMode.HALF_UP)
                .toPlainString();
    }

    /**
     * The byte count in the largest unit that keeps it at 1 or more, with that unit: "512.00 B",
     * "1.50 KB", "2.00 GB".
     */
    public static String formatFileSize(long bytes, int decimals) {
        int unitIndex = 0;
        while (unitIndex < UNITS.length - 1 && Math.abs(bytes) >= bytesPerUnit(UNITS[unitIndex + 1]).longValue()) {
            unitIndex++;
        }
        return formatSizeInUnit(bytes, UNITS[unitIndex], decimals) + " " + UNITS[unitIndex];
    }

    /**
     * A number given in the unit, as a whole number of bytes (rounded half up): "1.5" "MB" gives
     * "1572864". Text that is not a number gives "" (which is not a whole number either).
     */
    public static String convertToBytes(String value, String unit) {
        try {
            return new BigDecimal(value.trim())
                    .multiply(bytesPerUnit(unit))
                    .setScale(0, RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (NumberFormatException | NullPointerException e) {
            logger.debug("Not a size [" + value + "]");
            return "";
        }
    }

    public static long convertToBytes(long value, String unit) {
        return bytesPerUnit(unit).multiply(BigDecimal.valueOf(value)).longValue();
    }

    /**
     * Keeps the digits and the first decimal point of what was typed, so "1,024.50 MB" gives
     * "1024.50" and a null or number-free text gives "". Never returns null.
     */
    public static String sanitizeNumber(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder number = new StringBuilder();
        boolean hasPoint = false;
        for (char c : value.toCharArray()) {
            if (c >= '0' && c <= '9') {
                number.append(c);
            } else if (c == '.' && !hasPoint) {
                hasPoint = true;
                number.append(c);
            }
        }
        // a lone point is no number
        return number.toString().equals(".") ? "" : number.toString();
    }

    /**
     * Null, empty or blank.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The extension list as stored: split on commas and spaces, lower case, each with a leading
     * dot, duplicates dropped, joined by commas. "JPG, .png,,jpg gif" gives ".jpg,.png,.gif".
     */
    public static String normalizeExtensions(String extensions) {
        Set<String> normalized = new LinkedHashSet<>();
        StringTokenizer st = new StringTokenizer(extensions == null ? "" : extensions, ", ");
        while (st.hasMoreTokens()) {
            String extension = st.nextToken().toLowerCase(Locale.ROOT);
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
            if (extension.length() > 1) {
                normalized.add(extension);
            }
        }
        return String.join(",", normalized);
    }

    /**
     * Deletes the file if there is one; a null file (nothing was saved) is fine.
     */
    public static void deleteTempFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            logger.debug("Could not delete temp file [" + file.getAbsolutePath() + "]");
        }
    }
}
