/*
 * Puts the attachment scanning status page behind a license check. With a valid license, execute
 * stores the site base URL for the view and returns SUCCESS; otherwise it returns "unlicensed".
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.struts.soy.ActionViewData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentScanningStatus extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.AttachmentScanningStatus");

    private transient LicenseHelper licenseHelper;
    private String baseUrl;

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String execute() {
        logger.debug("Loading Attachment Scanning Status page");
        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            baseUrl = getGlobalSettings().getBaseUrl();
            return SUCCESS;
        }

        // baseUrl is left null on this path, so a view that reads getBaseUrl gets null.
        logger.debug("License is invalid!");
        return "unlicensed";
    }
}
