/*
 * Builds the attachment download log table for a space-admin page. The view reads getLogEntries,
 * which takes the current space key and passes it to retrieveLogs. retrieveLogs walks the stored
 * log records for that space and turns each into a map of strings. Each map holds the page title,
 * the attachment file name, the user's full and login names, and a reformatted timestamp. execute
 * does no work of its own and only selects the success result.
 */
package com.cyririx.confluence.plugins.config.xwork;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttachmentLogsManager extends SpaceAdminAction {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.acc.config.AttachmentLogsManager");

    private transient AttachmentLogsService attachmentLogsService;
    private transient PageManager pageManager;
    private transient AttachmentManager attachmentManager;


    /**
     * Overwritten from getSpaceKey() on every getLogEntries call; retrieveLogs takes its key as an
     * argument and does not read this field.
     */
    String spaceKey;

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setAttachmentLogsService(AttachmentLogsService attachmentLogsService) {
        this.attachmentLogsService = attachmentLogsService;
    }

    /**
     * Records whose page no longer exists are left out, so the list can be shorter than the stored
     * log. Each map has the keys page, pageId, attachment, user, userName, dateTime and version.
     */
    public List<Map<String, String>> retrieveLogs(String spaceKey) {
        List<Map<String, String>> logs = new ArrayList<>();

        for (AttachmentLogs entry : attachmentLogsService.getAttachmentLogs(spaceKey)) {
            Map<String, String> info = new HashMap<>();

            // The stored page ID is text, and Long.parseLong throws NumberFormatException if it
            // isn't numeric, which ends the whole call rather than skipping one record.
            final Page page = pageManager.getPage(Long.parseLong(entry.getPageId()));

            if (page != null) {
                info.put("page", page.getTitle());
                info.put("pageId", entry.getPageId());
                info.put("attachment", this.getAttachmentName(entry.getAttachmentId()));
                info.put("user", this.userKeyToName(entry.getUserKey()));
                info.put("userName", this.userKeyToUserName(entry.getUserKey()));
                // dateTime is null when the timestamp text fails to parse; see convertDateTime.
                info.put("dateTime", this.convertDateTime(entry.getDownloadTime().toString()));
                info.put("version", entry.getAttachmentVersion());
                logs.add(info);
            }
        }
        return logs;
    }

    public List<Map<String, String>> getLogEntries() {
        spaceKey = getSpaceKey();
        // The debug message calls retrieveLogs a second time, so the stored records, pages,
        // attachments and users are all looked up twice per call.
        logger.debug("Retrieved logs: " + retrieveLogs(spaceKey));
        return retrieveLogs(spaceKey);

    }

    public String execute() {
        logger.debug("Executing AttachmentLogsManager....");
        return "success";
    }

    /**
     * Returns the full name of the user with this key, or the key itself when no user has it.
     * userKeyToUserName below returns the login name instead.
     */
    private String userKeyToName(String userKey) {
        UserKey oUserKey = new UserKey(userKey);
        final ConfluenceUser user = userAccessor.getUserByKey(oUserKey);
        return user == null ? userKey : user.getFullName();
    }

    /**
     * Makes the same lookup as userKeyToName and also falls back to the raw key, so for an unknown
     * user both the user and userName columns show the key.
     */
    private String userKeyToUserName(String userKey) {
        UserKey oUserKey = new UserKey(userKey);
        final ConfluenceUser user = userAccessor.getUserByKey(oUserKey);
        return user == null ? userKey : user.getName();
    }

    /**
     * Reparses the timestamp's text form to drop the fractional seconds, so a time part of
     * 12:00:05.123 comes back as 12:00:05. Text that doesn't match the first pattern is logged and
     * yields null.
     */
    private String convertDateTime(String ts) {
        // SimpleDateFormat isn't thread-safe, so fresh instances per call keep concurrent requests
        // apart.
        DateFormat oldFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        DateFormat newFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = null;
        try {
            dateString = newFormatter.format(oldFormatter.parse(ts));
        } catch (ParseException e) {
            logger.error("Error parsing Date Time");
        }

        return dateString;
    }

    private String getAttachmentName(String id) {
        // An attachment ID of -1 is treated as a download-all entry and gets a fixed label instead
        // of a lookup.
        if (id.equals("-1")) {
            return "Download All";
        }
        final Attachment attachment = attachmentManager.getAttachment(Long.parseLong(id));
        if (attachment != null) {
            return attachment.getFileName();
        }
        // A log entry whose attachment is gone still shows, with this placeholder, whereas an
        // entry whose page is gone is dropped.
        return "Attachment not found";
    }
}
