/*
 * Supplies the message shown when an attachment download is refused. execute reads the spaceKey
 * request parameter and asks SpaceFilterModeService for that space's own message, then falls back
 * to the global unauthorised-download message from AttachmentCheckerConfig. doDefault returns
 * "success" without resolving a message, so errorMessage stays null on that path.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.confluence.core.ConfluenceActionSupport;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenyDownload extends ConfluenceActionSupport {

    private static final Logger logger = LoggerFactory
            .getLogger("com.akeles.plugins.acc.actions.DenyDownload");

    private transient AttachmentCheckerConfig attachmentCheckerConfig;
    private transient SpaceFilterModeService spaceFilterModeService;

    private String errorMessage;

    public void setAttachmentCheckerConfig(AttachmentCheckerConfig attachmentCheckerConfig) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
    }

    public void setSpaceFilterModeService(SpaceFilterModeService spaceFilterModeService) {
        this.spaceFilterModeService = spaceFilterModeService  ;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String doDefault(){

        return "success";

    }

    @Override
    public String execute() throws Exception {
        HttpServletRequest request = getActiveRequest();//Access the current request
        logger.debug("Request query [" + request.getQueryString() + "]");
        String spaceKey = request.getParameter("spaceKey");
        if(spaceKey != null && !spaceKey.isEmpty()){
            this.errorMessage = spaceFilterModeService.getErrorMessage(spaceKey);
        }

        // Blank here includes a message made only of whitespace, so a space whose stored message
        // is "   " still gets the global one. A missing or empty spaceKey also ends up here,
        // because the field is still null.
        if(errorMessage == null || errorMessage.trim().isEmpty()){
            this.errorMessage = attachmentCheckerConfig.getUnauthorisedDownloadErrorMessage();
        }
        logger.debug("Error message [" + errorMessage + "]");

        return SUCCESS;

    }
}
