/*
 * Puts the attachment scanning queue admin page behind a license check. When LicenseHelper reports
 * a valid license, execute records the site base URL and whether any assigned node has errors. It
 * exposes both to the view through the @ActionViewData getters and returns SUCCESS; otherwise it
 * returns "unlicensed".
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.utils.LicenseHelper;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.struts.soy.ActionViewData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentScanningQueue extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.actions.AttachmentScanningQueue");

    private transient AssignedNodeService assignedNodeService;
    private transient LicenseHelper licenseHelper;
    private String baseUrl;
    /**
     * Holds the answer from AssignedNodeService.hasAssignedNodeErrors for this request and is
     * false until execute sets it.
     */
    private boolean hasError;

    public void setAssignedNodeService(AssignedNodeService assignedNodeService) {
        this.assignedNodeService = assignedNodeService;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        this.licenseHelper = licenseHelper;
    }

    @ActionViewData
    public String getBaseUrl() {
        return baseUrl;
    }

    @ActionViewData
    public boolean getHasError() {
        return hasError;
    }

    @Override
    public String execute() {
        logger.debug("Loading Attachment Scanning Queue page");
        if (licenseHelper.isLicenseValid()) {
            logger.debug("License is valid!");
            baseUrl = getGlobalSettings().getBaseUrl();

            // Check for Node errors
            hasError = assignedNodeService.hasAssignedNodeErrors();

            return SUCCESS;
        }

        // On this path neither field is set, so baseUrl stays null and hasError stays false.
        logger.debug("License is invalid!");
        return "unlicensed";
    }
}
