/*
 * Builds the rows of a space's attachment download log for an admin page. getLogEntries takes the
 * current space key and passes it to retrieveLogs. retrieveLogs reads the stored records from
 * AttachmentLogsService and turns each one into a string map, using the private helpers to resolve
 * the page title, the attachment file name, the user's full name and username, and a reformatted
 * timestamp. execute does no work and only returns "success"; the view pulls its data through
 * getLogEntries.
 */
package com.cyririx.confluence.plugins.actions;

import com.cyririx.confluence.plugins.ao.entity.AttachmentLogs;
import com.cyririx.confluence.plugins.ao.service.AttachmentLogsService;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentLogsManager extends SpaceAdminAction {

    private static final Logger logger = LoggerFactory
            .getLogger("com.akeles.plugins.acc.actions.AttachmentLogsManager");

    private transient AttachmentLogsService attachmentLogsService;

    private transient PageManager pageManager;
    private transient AttachmentManager attachmentManager;
    String spaceKey;


    public void setAttachmentManager(AttachmentManager attachmentManager){
        this.attachmentManager = attachmentManager;
    }

    public void setPageManager(PageManager pageManager){
        this.pageManager = pageManager;
    }

    public void setAttachmentLogsService(AttachmentLogsService attachmentLogsService) {
        this.attachmentLogsService = attachmentLogsService;
    }

    /**
     * Rows keep the order the service returns. A record whose page id no longer resolves to a page
     * is dropped, so the result can be shorter than the stored log. Each row has the keys page,
     * pageId, attachment, user, userName, dateTime and version. A page id that is not a number
     * makes Long.parseLong throw out of the loop.
     */
    public List<Map<String,String>> retrieveLogs(String spaceKey){
        List<Map<String, String>> logRows = new ArrayList<>();
        List<AttachmentLogs> attachmentLogs = attachmentLogsService.getAttachmentLogs(spaceKey);
        for (AttachmentLogs logs : attachmentLogs) {
            Map<String, String> logRow = new HashMap<String, String>();
            Page page = pageManager.getPage(Long.parseLong(logs.getPageId()));
            if (page != null) {
                logRow.put("page", page.getTitle());
                logRow.put("pageId", logs.getPageId());
                logRow.put("attachment", getAttachmentName(logs.getAttachmentId()));
                logRow.put("user", userKeyToName(logs.getUserKey()));
                logRow.put("userName", userKeyToUserName(logs.getUserKey()));
                logRow.put("dateTime", convertDateTime(logs.getDownloadTime().toString()));
                logRow.put("version", logs.getAttachmentVersion());
                logRows.add(logRow);
            }
        }
        return logRows;
    }

    public List<Map<String, String>> getLogEntries() {
        spaceKey = getSpaceKey();
        logger.debug("Retrieved logs: " + retrieveLogs(spaceKey));

        return retrieveLogs(spaceKey);
    }

    @Override
    public String execute() {
        logger.debug("Executing AttachmentLogsManager....");
        return "success";
    }

    /**
     * Falls back to the raw key when no user matches it, so the row still shows something.
     * userKeyToUserName does the same but returns the username instead of the full name.
     */
    private String userKeyToName(String userKey) {
        UserKey userLogKey = new UserKey(userKey);
        ConfluenceUser user = userAccessor.getUserByKey(userLogKey);
        return user == null ? userKey : user.getFullName();
    }

    private String userKeyToUserName(String userKey) {
        UserKey userLogKey = new UserKey(userKey);
        ConfluenceUser user = userAccessor.getUserByKey(userLogKey);
        return user == null ? userKey : user.getName();
    }

    /**
     * Expects text shaped like "yyyy-MM-dd HH:mm:ss.S" and prints it again without the fraction,
     * so a value ending in ":45.0" comes back ending in ":45". On a ParseException only an error
     * is logged and null is returned, and that null goes into the row's dateTime as it is.
     */
    private String convertDateTime(String dateTime) {
        String convertedDate = null;
        DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        DateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date parsedDate = inputDateFormat.parse(dateTime);
            convertedDate = outputDateFormat.format(parsedDate);
        } catch (ParseException ex) {
            logger.error("Error parsing Date Time");
        }
        return convertedDate;
    }

    /**
     * "-1" marks a download of all attachments at once and is checked before parsing. Any other id
     * must be numeric. An id that no longer resolves gives a fixed placeholder text instead of
     * null.
     */
    private String getAttachmentName(String attachmentId){
        if(attachmentId.equals("-1")){
            return "Download All";
        }
        Attachment attachment = attachmentManager.getAttachment(Long.parseLong(attachmentId));
        if(attachment != null){
            return  attachment.getFileName();
        }else{
            return "Attachment not found";
        }
    }
}
