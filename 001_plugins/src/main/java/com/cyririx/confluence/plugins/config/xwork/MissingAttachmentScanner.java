package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewData;

import org.apache.log4j.Logger;

/**
 * Action class that handles the logic of the missing attachment scanner page.
 *
 */
public class MissingAttachmentScanner extends ConfluenceActionSupport {

  private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.MissingAttachmentScanner");

  /** License helper */
  private transient LicenseHelper licenseHelper;

  /** Base URL */
  private String baseUrl;

  /****************************************************************
   * Setter methods for Spring dependency injection
   ***************************************************************/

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
  @ActionViewData
  public String getBaseUrl() {
    // This is null unless execute() took the licensed path, because only that branch assigns it.
    return baseUrl;
  }

  /****************************************************************
   * Action methods
   ***************************************************************/

  /**
   * Loads missing attachment scanner page or a request for a page that the user is not licensed for.
   *
   * @return success or unlicensed status code
   */
  public String execute() {
    // Only the license decides between the scanner view and the "unlicensed" view. No per-user
    // check is made here.
    logger.debug("Loading Missing Attachment Scanner page");
    if (licenseHelper.isLicenseValid()) {
      logger.debug("License is valid!");
      // The base URL is captured only when licensed, so the unlicensed view never receives it.
      this.baseUrl = getGlobalSettings().getBaseUrl();
      return "success";
    } else {
      logger.debug("License is invalid!");
      return "unlicensed";
    }
  }

}
