/*
 * Builds HTML alert emails about attachment scanning and queues one copy for each member of the
 * configured notification group. Each of the three public senders reads the group name from
 * AttachmentCheckerConfig, resolves it through GroupManager, composes a subject and an HTML body
 * with links built on the global base URL, and passes them to sendEmailToGroup. If the group
 * lookup throws, the error is logged and nothing is queued. Messages are not sent inline: each one
 * becomes a task on the task manager's "mail" queue, so the actual sending happens when that queue
 * is processed.
 */
package com.cyririx.confluence.plugins.notification;

import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MailService {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.notification.MailService");

    /**
     * Queue name passed to MultiQueueTaskManager.addTask; every message from this class goes onto
     * this one queue.
     */
    private static final String MAIL_QUEUE_NAME = "mail";

    private final AttachmentCheckerConfig attachmentCheckerConfig;

    private final GlobalSettingsManager globalSettingsManager;
    private final GroupManager groupManager;
    private final MultiQueueTaskManager taskManager;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;

    @Autowired
    public MailService(AttachmentCheckerConfig attachmentCheckerConfig,
                       @ComponentImport @Qualifier("globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                       @ComponentImport GroupManager groupManager,
                       @ComponentImport MultiQueueTaskManager taskManager,
                       @ComponentImport PageManager pageManager,
                       @ComponentImport UserAccessor userAccessor) {
        this.attachmentCheckerConfig = attachmentCheckerConfig;
        this.globalSettingsManager = globalSettingsManager;
        this.groupManager = groupManager;
        this.taskManager = taskManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Reports one attachment that was found infected or could not be scanned. infected picks the
     * wording and which delete setting applies, deleted is read only when that setting is on, and
     * command is shown only when it is off. pageId is resolved again so the subject and link can
     * name the container; if it does not resolve, the body falls back to the plain text "page id
     * N".
     */
    public void sendAttachmentAlert(boolean infected, boolean deleted, int errorCode,
                             String fileName, String command, long pageId, @NotNull Attachment attachment) {
        String groupToEmail = attachmentCheckerConfig.getGroupToEmail();
        logger.debug("Send email to group [" + groupToEmail + "] regarding attachment ["
                + fileName + "]");

        ConfluenceUser attachmentCreator = attachment.getCreator();
        // A null creator is shown as "Anonymous" instead of failing; the attachment itself is
        // required to be non-null.
        String creator = attachmentCreator == null ? "Anonymous" : attachmentCreator.getName();
        String creationDate = attachment.getCreationDate().toString();

        logger.debug("Attachment creator [" + creator + "]");
        logger.debug("Attachment creation date [" + creationDate + "]");

        Group group;
        try {
            // A lookup failure aborts the whole alert after logging, so no member receives
            // anything.
            group = groupManager.getGroup(groupToEmail);
        } catch (EntityException e) {
            logger.error("Virus scanning error/infection email not sent, error getting "
                    + "group with group name [" + groupToEmail + "]", e);
            return;
        }

        ContentEntityObject content = pageManager.getById(pageId);
        String pageIdLink = "page id " + pageId;
        String subject = "Attachment Checker for Confluence alert";

        // Example: type "Page" with title "Q3 Plan" gives the subject "Attachment Checker for
        // Confluence alert for page: Q3 Plan" and a link to base URL plus the content's URL path.
        // Only the link text is HTML-encoded; the subject gets the raw title.
        if (content != null) {
            subject += " for " + content.getType().toLowerCase() + ": " + content.getDisplayTitle();
            pageIdLink = content.getType().toLowerCase()
                    + " <a href=\"" + globalSettingsManager.getGlobalSettings().getBaseUrl()
                    + content.getUrlPath() + "\">" + HtmlUtil.htmlEncode(content.getDisplayTitle()) + "</a>";
        } else {
            logger.debug("ContentEntityObject with id [" + pageId + "] is null");
        }

        logger.debug("Email subject [" + subject + "]");

        String bodyBeginning;
        boolean willDelete;
        // willDelete copies the config flag for this outcome, not the deleted argument; it decides
        // whether the body reports a deletion result or gives the manual scan command.
        if (infected) {
            bodyBeginning = "<p>Attachment Checker has detected an infected file "
                    + "<strong>" + HtmlUtil.htmlEncode(fileName) + "</strong> attached to " + pageIdLink + ".</p>";
            willDelete = attachmentCheckerConfig.isDeleteIfInfected();
        } else {
            bodyBeginning = "<p>Attachment Checker has encountered an error while scanning "
                    + "<strong>" + HtmlUtil.htmlEncode(fileName) + "</strong> attached to " + pageIdLink + ".</p>";
            willDelete = attachmentCheckerConfig.isDeleteIfError();
        }

        // fileName, creator and command are HTML-encoded because the body is sent as text/html;
        // creationDate and errorCode are inserted unchanged.
        String body = bodyBeginning + "<p>Attachment creator: " + HtmlUtil.htmlEncode(creator) + "<br>"
                + "Attachment creation date: " + creationDate + "</p>";

        body += "<p>The error code is <strong>" + errorCode + "</strong>.</p>";

        // Combinations: willDelete and deleted gives "has been deleted"; willDelete without
        // deleted gives the deletion error text; without willDelete the command is shown whatever
        // deleted holds.
        if (willDelete) {
            if (deleted) body += "<p>The file has been deleted.</p>";
            else body += "<p>An unexpected error occurred while deleting the file.</p>";
        } else {
            body += "<p>To scan the file manually, please execute the command:</p><p>"
                    + HtmlUtil.htmlEncode(command) + "</p>";
        }

        logger.debug("Email body [" + body + "]");
        sendEmailToGroup(group, subject, body);
    }

    /**
     * nodeName is optional: null drops the "in node" phrase from the body. The 5-in-30-minutes
     * figure is fixed text and is not computed here.
     */
    public void sendScanningPausedEmail(String nodeName) {
        String groupToEmail = attachmentCheckerConfig.getGroupToEmail();
        logger.debug("Send virus scanning paused email to group [" + groupToEmail
                + "] for node [" + nodeName + "]");

        Group group;
        try {
            group = groupManager.getGroup(groupToEmail);
        } catch (EntityException e) {
            logger.error("Virus scanning paused email not sent, error getting group with "
                    + "group name [" + groupToEmail + "]", e);
            return;
        }

        String subject = "Attachment Checker for Confluence virus scanning safety limit alert";
        String body = "<p>Attachment Checker has encountered 5 errors/infections within 30 minutes.</p>"
            + "<p>Virus scanning has been paused"
            + (nodeName != null ? " in node <strong>" + nodeName + "</strong>" : "")
            + ".</p>"
            + "<p>Please take a moment to review them before resuming scan at <a href=\""
            + globalSettingsManager.getGlobalSettings().getBaseUrl()
            + "/admin/attachmentChecker/AttachmentScanningStatus.action\">"
            + "Attachment Scanning Status</a>.</p>";

        sendEmailToGroup(group, subject, body);
    }

    /**
     * Sends a fixed reminder that links to the scanning status page; it carries no data about
     * individual scans.
     */
    public void sendDailyEmail() {
        String groupToEmail = attachmentCheckerConfig.getGroupToEmail();
        logger.debug("Send virus scanning daily email to group [" + groupToEmail + "]");

        Group group;
        try {
            group = groupManager.getGroup(groupToEmail);
        } catch (EntityException e) {
            logger.error("Virus scanning daily email not sent, error getting group with "
                    + "group name [" + groupToEmail + "]", e);
            return;
        }

        String subject = "Attachment Checker for Confluence virus scanning daily alert";
        String body = "<p>This is a reminder to review virus scanning errors/infections "
            + "that have been detected.</p>"
            + "<p>Please take a moment to check the <a href=\""
            + globalSettingsManager.getGlobalSettings().getBaseUrl()
            + "/admin/attachmentChecker/AttachmentScanningStatus.action\">"
            + "Attachment Scanning Status</a> at your earliest convenience.</p>";

        sendEmailToGroup(group, subject, body);
    }

    /**
     * Queues one ConfluenceMailQueueItem per member returned by UserAccessor.getMembers, each
     * addressed to that member's own email. An empty group queues nothing but still logs "Done!".
     */
    private void sendEmailToGroup(Group group, String subject, String body) {
        logger.debug("Getting members of group [" + group + "]");

        for (ConfluenceUser member : userAccessor.getMembers(group)) {
            logger.debug("Group member [" + member + "]");

            String email = member.getEmail();

            ConfluenceMailQueueItem item = new ConfluenceMailQueueItem(email, subject,
                    body, "text/html");

            // The intersection cast makes the method reference both a Task and Serializable;
            // item.send runs later when the queue processes the task, not at this point.
            taskManager.addTask(MAIL_QUEUE_NAME, (Task & Serializable) item::send);

            logger.debug("Added mail to queue for user [" + member.getKey() + "] email ["
                    + email + "]");
        }

        logger.debug("Done!");
    }
}
