/*
 * Builds the message shown when an attachment download is refused. execute looks for a spaceKey
 * request parameter and takes that space's custom message when one is set. Otherwise it uses the
 * global unauthorised-download message from the plugin config.
 */
package com.cyririx.confluence.plugins.config.xwork;

import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.confluence.core.ConfluenceActionSupport;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DenyDownload extends ConfluenceActionSupport {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.DenyDownload");

    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient SpaceFilterModeService spaceFilterModeService;

    private String errorMessage;

    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setSpaceFilterModeService(SpaceFilterModeService spaceFilterModeService) {
        this.spaceFilterModeService = spaceFilterModeService;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns success without loading a message, so getErrorMessage gives null on this path.
     */
    public String doDefault() {
        return "success";
    }

    public String execute() throws Exception {
        final HttpServletRequest currentRequest = getCurrentRequest();
        final String query =
                currentRequest.getQueryString();
        logger.debug("Request query [" + query + "]");

        final String restrictedSpaceKey = currentRequest.getParameter("spaceKey");

        // A missing or empty spaceKey parameter skips the per-space lookup entirely, leaving the
        // message null so the global one is used.
        if((restrictedSpaceKey != null) && (!restrictedSpaceKey.isEmpty())) {
            this.errorMessage = this.spaceFilterModeService.getErrorMessage(restrictedSpaceKey);
        }

        // A blank space message, such as one holding only spaces, counts as unset and falls back
        // to the global one.
        if(this.errorMessage == null || this.errorMessage.trim().isEmpty()) {
            this.errorMessage = attachmentCheckerConfig.getUnauthorisedDownloadErrorMessage();
        }

        logger.debug("Error message [" + this.errorMessage + "]");

        return "success";
    }
}
