/*
 * Serves the attachment scanning queue admin page only when the license is valid. On a valid
 * license, execute captures the site base URL and whether any assigned node has an error, and
 * picks the success result. The view reads both values through the two @ActionViewData getters. On
 * an invalid license it picks unlicensed and leaves both fields at their defaults.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.xwork.ActionViewData;

import org.apache.log4j.Logger;

public class AttachmentScanningQueue extends ConfluenceActionSupport {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.AttachmentScanningQueue");

    private transient AssignedNodeService assignedNodeService;
    private transient LicenseHelper licenseHelper;
    private String baseUrl;
    private boolean hasError;

    public void setAssignedNodeService(AssignedNodeService assignedNodeService)
    {
        this.assignedNodeService = assignedNodeService;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return this.baseUrl;
    }

    @ActionViewData
    public boolean getHasError() {
        return this.hasError;
    }

    public String execute() {
        logger.debug("Loading Attachment Scanning Queue page");

        if(licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            this.baseUrl = getGlobalSettings().getBaseUrl();
            // Read once per page load, so the view shows the error state as of this request.
            this.hasError = assignedNodeService.hasAssignedNodeErrors();
            return "success";
        } else {
            logger.debug("License is invalid!");
            return "unlicensed";
        }
    }
}
