/*
 * Backs an admin page that reports what type an uploaded file is and whether the plugin's
 * configuration would accept it. execute only gates the page on the license, returning
 * "unlicensed" when it is invalid. detectFileType takes the first uploaded file, derives its
 * extension from the name, detects its MIME type from name and content, and lists the extensions
 * known for that type. It then asks the configuration to judge both the extension and the MIME
 * type. Results stay in fields that the getters read back, and failures surface as a "fileError"
 * field error.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.struts.multipart.FileUploadException;
import com.atlassian.struts.multipart.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTypeAdminHelper extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.FileTypeAdminHelper");

    /**
     * Both services are injected through setters and are used without null checks, so they must be
     * set before execute or detectFileType runs.
     */
    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient LicenseHelper licenseHelper;
    private String fileName;
    private String extension;
    private String mimeType;
    /**
     * Extensions that share the detected MIME type; the getter returns null until detectFileType
     * runs, which sets it to an empty list first.
     */
    private List<String> associatedExtensionList;
    private boolean isExtensionValid;
    private boolean isMimeTypeValid;

    public FileTypeAdminHelper() {
        super();
    }

    public void setAttachmentCheckerConfig(final AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setLicenseHelper(final LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<String> getAssociatedExtensionList() {
        return associatedExtensionList;
    }

    public boolean getIsExtensionValid() {
        return isExtensionValid;
    }

    public boolean getIsMimeTypeValid() {
        return isMimeTypeValid;
    }

    public String execute() {
        final ConfluenceUser authenticatedUser = getAuthenticatedUser();
        logger.debug((authenticatedUser == null ? "Anonymous" : "User [" + authenticatedUser.getName() + "]") + " accessing File Type Helper");

        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            return SUCCESS;
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }

    public String detectFileType() {
        logger.debug("Detecting file type...");

        // Cleared first so that a run which finds no file, or fails early, shows no stale
        // extension or MIME type.
        extension = null;
        mimeType = null;
        associatedExtensionList = new ArrayList<>();

        try {
            final List uploadedFiles = strutsHelper.getUploadedFiles(getActiveRequest(), true);

            if (uploadedFiles.isEmpty()) {
                logger.debug("No file selected");
                addFieldError("fileError", getText("com.akeles.acc.error.noFileSelected"));
            } else {
                // Only the first uploaded file is examined; any others are ignored.
                final UploadedFile uploadedFile = (UploadedFile) uploadedFiles.getFirst();

                fileName = uploadedFile.getFileName();
                logger.debug("File name [" + fileName + "]");

                extension = FileTypeHelper.getFileExtension(fileName);
                extension = FileTypeHelper.normalizeExtension(extension);

                // When the helper reports a split 7-Zip volume name, ".7z" replaces whatever
                // extension was taken from the name.
                if (FileTypeHelper.isSplitSevenZipName(fileName)) {
                    extension = ".7z";
                }

                final File file = uploadedFile.getFile();
                // Detection reads the file content, so this stream is not reused for the MIME type
                // check below.
                mimeType = FileTypeHelper.detectMimeType(fileName, Files.newInputStream(file.toPath()));
                associatedExtensionList = FileTypeHelper.getExtensionsForMimeType(mimeType);

                logger.debug("Associated extensions [" + String.join(", ", associatedExtensionList) + "]");

                isExtensionValid = attachmentCheckerConfig.isExtensionValid(extension, false);
                // A second stream is opened so that the validity check reads the content from its
                // start.
                InputStream mimeTypeStream = Files.newInputStream(file.toPath());
                isMimeTypeValid = attachmentCheckerConfig.isMimeTypeValid(extension, mimeType, mimeTypeStream, false);
                mimeTypeStream.close();
            }
        } catch (FileUploadException e) {
            logger.error("Error uploading file: " + e.getMessage());
            addFieldError("fileError", e.getMessage());
        } catch (IOException e) {
            // Shown through the "fileError" field error; fields set before the failure are kept.
            logger.debug("Error detecting file type", e);
            addFieldError("fileError", e.getMessage());
        }

        // SUCCESS is returned on every path, including no file and upload errors; the page tells
        // these cases apart by the "fileError" field error.
        return SUCCESS;
    }
}
