/*
 * Serves the attachment scanning status page: on a valid license it captures the site base URL for
 * the view and selects success, otherwise it selects the unlicensed result.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewData;

import org.apache.log4j.Logger;

public class AttachmentScanningStatus extends ConfluenceActionSupport {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.AttachmentScanningStatus");

    private transient LicenseHelper licenseHelper;
    /**
     * Null until execute passes the license check; exposed to the view through getBaseUrl.
     */
    private String baseUrl;

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String execute() {
        logger.debug("Loading Attachment Scanning Status page");

        if(licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            this.baseUrl = getGlobalSettings().getBaseUrl();
            return "success";
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }
}
