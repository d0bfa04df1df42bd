/*
 * Gates the Large Attachment Tracker page on the license: execute returns SUCCESS when the license
 * is valid and "unlicensed" otherwise. On success it captures the site base URL, which the view
 * reads through getBaseUrl.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.struts.soy.ActionViewData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LargeAttachmentTracker extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.LargeAttachmentTracker");

    private transient LicenseHelper licenseHelper;
    private String baseUrl;

    public LargeAttachmentTracker() {
        super();
    }

    public void setLicenseHelper(final LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return baseUrl;
    }

    public String execute() {
        logger.debug("Loading Large Attachment Tracker page");

        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            // Set only on the licensed path, so getBaseUrl returns null before execute runs or
            // when the license is invalid.
            baseUrl = getGlobalSettings().getBaseUrl();
            return SUCCESS;
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }
}
