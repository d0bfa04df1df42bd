package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.xwork.FileUploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action class that handles the logic of the file type administration page.
 *
 */
public class FileTypeAdminHelper extends ConfluenceActionSupport {

  private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.FileTypeAdminHelper");

  /** Configuration */
  private transient AttachmentCheckerConfig attachmentCheckerConfig;

  /** License helper */
  private transient LicenseHelper licenseHelper;

  /** Uploaded file name */
  private String fileName;

  /** Uploaded file extension */
  private String extension;

  /** Detected MIME type */
  private String mimeType;

  /** List of extensions associated with MIME type */
  private List<String> associatedExtensionList;

  /** Uploaded file extension status */
  private boolean isExtensionValid;

  /** Uploaded file MIME type status */
  private boolean isMimeTypeValid;

  /****************************************************************
   * Setter methods for Spring dependency injection
   ***************************************************************/

  public void setAttachmentCheckerConfig(final AttachmentCheckerConfig attachmentCheckerConfig) {
    this.attachmentCheckerConfig = attachmentCheckerConfig;
  }

  public void setLicenseHelper(final LicenseHelper licenseHelper) {
    this.licenseHelper = licenseHelper;
  }

  /****************************************************************
   * Getter methods for web resources
   ***************************************************************/

  /**
   * Gets base URL.
   *
   * @return base URL
   */
  public String getBaseUrl() {
    return getGlobalSettings().getBaseUrl();
  }

  /**
   * Gets uploaded file name.
   *
   * @return file name
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Gets uploaded file extension.
   *
   * @return uploaded file extension
   */
  public String getExtension() {
    return extension;
  }

  /**
   * Gets detected MIME type.
   *
   * @return detected MIME type
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * Gets list of associated extensions.
   *
   * @return list of associated extensions
   */
  public List<String> getAssociatedExtensionList() {
    return associatedExtensionList;
  }

  /**
   * Gets if uploaded file extension is valid.
   *
   * @return uploaded file extension is valid?
   */
  public boolean getIsExtensionValid() {
    return isExtensionValid;
  }

  /**
   * Gets if uploaded file MIME type is valid.
   *
   * @return uploaded file MIME type is valid?
   */
  public boolean getIsMimeTypeValid() {
    return isMimeTypeValid;
  }

  /****************************************************************
   * Action methods
   ***************************************************************/

  /**
   * Loads file type administration page or a request for a page that the user is not licensed for.
   *
   * @return success or unlicensed status code
   */
  public String execute() {
    // Only the license is checked here. Any other access rules come from the action's
    // configuration, not from this method.
    final ConfluenceUser authenticatedUser = getAuthenticatedUser();
    // Anonymous access logs the user as "null", because string concatenation prints a null
    // reference that way.
    logger.debug("[" + authenticatedUser + "] accessing File Type Admin Helper");
    if (licenseHelper.isLicenseValid()) {
      logger.debug("License is valid!");
      return "success";
    } else {
      logger.debug("License is invalid!");
      return "unlicensed";
    }
  }

  /**
   * Detects uploaded file type.
   *
   * @return success status code
   */
  public String detectFileType() {
    logger.debug("Detecting file type...");
    // Results are reset on every call so that an empty or failed upload never shows values from an
    // earlier detection.
    extension = null;
    mimeType = null;
    // The list is reset to an empty list, not null, so the view can iterate it even when no file
    // was processed.
    associatedExtensionList = new ArrayList<String>();
    try {
      final FileUploadUtils.UploadedFile singleUploadedFile = FileUploadUtils.getSingleUploadedFile();
      // No file selected is reported as a field error on "fileError". The action still returns
      // SUCCESS so the page re-renders with the message.
      if (singleUploadedFile == null) {
        logger.debug("No file selected");
        addFieldError("fileError", getText("com.akeles.acc.error.noFileSelected"));
      } else {
        fileName = singleUploadedFile.getFileName();
        logger.debug("File name [" + fileName + "]");
        extension = FileTypeHelper.getFileExtension(fileName);
        // The extension is normalized before the 7z check. The 7z check then overrides whatever
        // was derived from the name.
        extension = FileTypeHelper.normalizeExtension(extension);
        // This check takes the full file name rather than the derived extension. When it matches,
        // the extension becomes ".7z".
        if (FileTypeHelper.isSplitSevenZipName(fileName)) {
          extension = ".7z";
        }
        final File file = singleUploadedFile.getFile();
        // Detection and validation each get their own stream, opened at the start of the file,
        // because each call reads its input.
        mimeType = FileTypeHelper.detectMimeType(fileName, Files.newInputStream(file.toPath()));
        associatedExtensionList = FileTypeHelper.getExtensionsForMimeType(mimeType);
        logger.debug("Associated extensions [" + String.join(", ", associatedExtensionList) + "]");
        // The extension is checked on its own. The MIME check below takes both the extension and
        // the detected type.
        isExtensionValid = attachmentCheckerConfig.isExtensionValid(extension, false);
        InputStream mimeTypeStream = Files.newInputStream(file.toPath());
        isMimeTypeValid = attachmentCheckerConfig.isMimeTypeValid(extension, mimeType, mimeTypeStream, false);
        mimeTypeStream.close();
      }
    } catch (FileUploadUtils.FileUploadException e) {
      // Upload failures are shown to the user through the same "fileError" field as the no-file
      // case.
      logger.error("Error uploading file: " + e.getMessage());
      addFieldError("fileError", e.getMessage());
    } catch (IOException e) {
      // An I/O failure is shown through the same "fileError" field. Fields set before the failure
      // keep their values for this render.
      logger.debug("Error detecting file type", e);
      addFieldError("fileError", e.getMessage());
    }
    // Every path returns SUCCESS. Outcomes reach the page only through fields and field errors.
    return SUCCESS;
  }
}
