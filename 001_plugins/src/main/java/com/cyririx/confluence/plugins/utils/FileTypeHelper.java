/*
 * Static helpers, built on a shared Tika detector and the default Tika MIME registry, that map
 * between file extensions and MIME types, sniff a file's MIME type from its name and content, pull
 * and normalize extensions from file names, and tell whether an Office-style container is
 * encrypted. Extension lookups use name-only detection, while detectMimeType also reads the bytes.
 * Both lookup directions patch in a few fixed pairs that the registry resolves to
 * application/octet-stream or omits. isEncrypted expects the MIME type produced by earlier
 * detection and an unread stream of the same content.
 */
package com.cyririx.confluence.plugins.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTypeHelper {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private FileTypeHelper() {
    }

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.FileTypeHelper");

    private static final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

    /**
     * One Tika facade is shared by every caller; extension lookups and content detection both go
     * through it.
     */
    private static final Tika tika = new Tika();

    /**
     * Builds a dummy name from the extension so that Tika's name-based detection can run, e.g.
     * "pdf" becomes ".pdf" before detection. A null extension skips detection and returns null.
     */
    public static String getMimeTypeForExtension(String extension) {
        logger.debug("Get MIME type with extension [" + extension + "]");

        String mimeType = null;
        if (extension != null) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
            mimeType = tika.detect(extension);

            //  workaround for some mismatched file extensions
            if (mimeType.equalsIgnoreCase("application/octet-stream")) {
                // Only a generic application/octet-stream result is overridden, so any extension
                // Tika already recognizes keeps its detected type. These four pairs mirror the
                // ones added back in getExtensionsForMimeType.
                if (".dcm".equalsIgnoreCase(extension)) {
                    mimeType = "application/dicom";
                } else if (".hwp".equalsIgnoreCase(extension)) {
                    mimeType = "application/x-hwp-v5";
                } else if (".xd".equalsIgnoreCase(extension)) {
                    mimeType = "application/vnd.adobe.sparkler.project+dcxucf";
                } else if (".qea".equalsIgnoreCase(extension)) {
                    mimeType = "application/x-sqlite3";
                }
            }
        }
        logger.debug("MIME type [" + mimeType + "]");
        return mimeType;
    }

    /**
     * Return a List of extensions that correspond to the mimeType or an empty list if no extension
     * Note: one MIME type can have multiple extensions
     */
    @NotNull
    public static List<String> getExtensionsForMimeType(String mimeType) {
        // A MimeTypeException from an unknown or malformed name is logged and leaves the set
        // empty, so callers get an empty list rather than an exception.
        logger.debug("Get extensions with MIME type [" + mimeType + "]");

        Set<String> extensionSet = new HashSet<>();

        try {
            MimeType mt = mimeTypes.forName(mimeType);
            extensionSet = new HashSet<>(mt.getExtensions());

            //  workaround for some mismatched file extensions
            if ("application/x-dosexec".equalsIgnoreCase(mimeType)) {
                // The two executable types are linked both ways, so asking for either
                // application/x-dosexec or application/x-msdownload returns the union of both
                // types' extensions.
                extensionSet.addAll(mimeTypes.forName("application/x-msdownload").getExtensions());
            } else if ("application/x-msdownload".equalsIgnoreCase(mimeType)) {
                extensionSet.addAll(mimeTypes.forName("application/x-dosexec").getExtensions());
            } else if ("application/dicom".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".dcm");
            } else if ("application/x-hwp-v5".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".hwp");
            } else if ("application/vnd.adobe.sparkler.project+dcxucf".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".xd");
            } else if ("application/x-sqlite3".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".qea");
            } else if ("application/vnd.apple.keynote.13".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".key");
            } else if ("application/vnd.ms-spreadsheetml".equalsIgnoreCase(mimeType)
                    || "application/vnd.ms-wordml".equalsIgnoreCase(mimeType)) {
                extensionSet.add(".xml");
            }
        } catch (MimeTypeException e) {
            logger.error("Error getting MIME type for name [" + mimeType + "]");
        }

        // The set has already dropped duplicates from the merged lists. Sorting makes the order
        // stable and case-blind, e.g. ".B" and ".a" come back as ".a", ".B".
        List<String> extensions = new ArrayList<>(extensionSet);
        extensions.sort(String.CASE_INSENSITIVE_ORDER);
        logger.debug("Extensions [" + String.join(", ", extensions) + "]");

        return extensions;
    }

    /**
     * Matches numbered 7-Zip volume names ending in exactly three digits, such as "backup.7z.001";
     * "backup.7z.01" and "backup.7z" do not match.
     */
    public static boolean isSplitSevenZipName(String fileName) {
        return fileName != null
                && fileName.matches(".+\\.7z\\.\\d\\d\\d$");
    }

    public static String detectMimeType(String fileName, InputStream fileContentStream) {
        String mimeType = null;
        TikaInputStream tikaStream = TikaInputStream.get(fileContentStream);

        Metadata metadata = new Metadata();
        // A volume name like "backup.7z.001" ends in ".001", which name-based detection cannot tie
        // to 7-Zip. Appending ".7z" gives "backup.7z.001.7z" as the resource name hint.
        if (isSplitSevenZipName(fileName)) {
            String sevenZipName = fileName + ".7z";
            metadata.add("resourceName", sevenZipName);
        } else {
            metadata.add("resourceName", fileName);
        }

        try {
            // Content sniffing is combined with the name hint. If detection throws, mimeType is
            // still null and null is returned.
            mimeType = tika.detect(tikaStream, metadata);
            logger.debug("MIME type [" + mimeType + "]");

            // Parameters are dropped so that callers can compare plain types, e.g. "text/plain;
            // charset=UTF-8" becomes "text/plain".
            MediaType mediaType = MediaType.parse(mimeType);
            mediaType = mediaType.getBaseType();
            mimeType = mediaType.toString();
            logger.debug("Base MIME type [" + mimeType + "]");

            tikaStream.close();
        } catch (IOException e) {
            logger.error("IOException detecting MIME type", e);
            IOUtils.closeQuietly(tikaStream);
        }

        return mimeType;
    }

    /**
     * Returns the text from the last dot onward in lower case, e.g. "Report.Final.PDF" gives
     * ".pdf". Names with no dot, or ending in a dot, give null, and a leading-dot name such as
     * ".bashrc" yields the whole name.
     */
    public static String getFileExtension(String fileName) {
        logger.debug("Get extension from file name [" + fileName + "]");

        String result = null;
        if (fileName != null) {
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot >= 0 && lastDot < fileName.length() - 1) {
                result = fileName.substring(lastDot).toLowerCase();
            }
        }
        logger.debug("Extension [" + result + "]");
        return result;
    }

    /**
     * Collapses any extension that starts with ".kal_" to ".kal", e.g. ".kal_2" becomes ".kal".
     * Other values, including null, are returned unchanged.
     */
    public static String normalizeExtension(String extension){
        String result = extension;
        if(extension != null && extension.startsWith(".kal_")){
            result = ".kal";
        }

        return result;
    }

    public static boolean isEncrypted(String extension, String mimeType, InputStream fileContentStream) {
        logger.debug("Checking if file is encrypted");

        // The OLE DRM type counts as encrypted on its own, without reading the stream.
        boolean isEncrypted = "application/x-tika-ole-drm-encrypted".equalsIgnoreCase(mimeType);

        if ("application/x-tika-msoffice".equalsIgnoreCase(mimeType)) {
            // For application/x-tika-msoffice, the ".QBB" and ".RPT" extensions, in any letter
            // case, count as encrypted without opening the container.
            if (".QBB".equalsIgnoreCase(extension) || ".RPT".equalsIgnoreCase(extension)) {
                isEncrypted = true;
            } else {
                // an OLE container with an "EncryptedPackage" entry is encrypted
                try (POIFSFileSystem fileSystem = new POIFSFileSystem(fileContentStream)) {
                    // Only entries directly under the root are checked. The stream is consumed
                    // while the file system is built, so callers must not reuse it afterwards.
                    Iterator<Entry> iterator = fileSystem.getRoot().iterator();
                    while (iterator.hasNext()) {
                        Entry en = iterator.next();
                        if ("EncryptedPackage".equals(en.getName())) {
                            isEncrypted = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A stream that POIFS cannot parse is logged and leaves the result false,
                    // unless the DRM type already set it.
                    logger.error("Error while trying to create POIFSFileSystem from input stream", e);
                }
            }
        }

        logger.debug("Is encrypted? [" + isEncrypted + "]");

        return isEncrypted;
    }

}
