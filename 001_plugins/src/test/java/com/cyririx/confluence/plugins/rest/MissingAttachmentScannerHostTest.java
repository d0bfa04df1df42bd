/*
 * Covers the missing-attachment scanner. The first test schedules the scanner, runs its job
 * without a licence and checks that nothing was scanned or recorded. It then checks that a rescan
 * clears both the rows and each space's progress. The second test adds rows through the service,
 * lists them, deletes one and then purges the rest; deleting a row also deletes its attachment.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.MissingAttachmentService;
import com.cyririx.confluence.plugins.ao.service.SpaceScannedService;
import com.cyririx.confluence.plugins.scheduler.job.MissingAttachmentScannerJobRunner;

/** The missing-attachment scanner's schedule, its unlicensed run, the list and the purge. */
class MissingAttachmentScannerHostTest extends HostTestBase {

    private static final String BASE = REST + "/missing-attachment/";

    /**
     * Deny list that blocks only exe, so the .txt attachments below are accepted.
     */
    @BeforeAll
    static void allowTextFiles() throws Exception {
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
    }

    /**
     * Attaches a small file with user1, then fetches its Attachment from the manager for the
     * service calls.
     */
    private static Attachment attached(long pageId, String fileName) throws Exception {
        attach(pageId, "user1", fileName, ("data of " + fileName).getBytes(StandardCharsets.UTF_8));
        return bean(AttachmentManager.class).getAttachment(host.content().getPage(pageId), fileName);
    }

    private static JSONArray listed() throws Exception {
        return new JSONObject(get(BASE, "admin").body()).getJSONArray("itemList");
    }

    @Test
    void scheduledScannerRunsButDoesNotScanWithoutALicence() throws Exception {
        assertEquals(403, get(BASE + "config", "user1").statusCode());
        // A start of 2:30 AM with an end of 12:00 AM is echoed back as "until all spaces are
        // scanned", so this run has no end time.
        JSONObject config = new JSONObject(json("POST", BASE + "config", "admin",
                "{\"startTime\":{\"hour\":\"2\",\"minute\":\"30\",\"amPm\":\"AM\"},"
                        + "\"endTime\":{\"hour\":\"0\",\"minute\":\"00\",\"amPm\":\"AM\"}}").body());
        assertTrue(config.getBoolean("isScheduled"));
        assertEquals("2:30 AM - until all spaces are scanned", config.getString("scheduledTime"));
        JobId jobId = JobId.of(MissingAttachmentScannerJobRunner.class.getName());
        assertNotNull(host.platform().scheduler().getJobDetails(jobId));

        // an attachment whose data is gone: a licensed scan would record it, this one must not
        Files.delete(host.content().store().getAttachmentFile(attached(1003, "lost.txt")));
        // The run succeeds but starts no scan: the status still reads "Never" and "0 of 5 spaces
        // scanned", nothing is running and no row exists.
        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, runJob(MissingAttachmentScannerJobRunner.class).getRunOutcome());
        config = new JSONObject(get(BASE + "config", "admin").body());
        assertEquals("Never", config.getString("lastRunStartTime"));
        assertEquals("0 of 5 spaces scanned", config.getString("status"));
        assertEquals(false, config.getBoolean("isRunning"));
        assertEquals(0, listed().length());

        // rescan clears the results and the spaces' progress
        call(SpaceScannedService.class, "addScanned", "DS", SpaceScannedService.MISSING_TYPE);
        call(MissingAttachmentService.class, "addMissingAttachment", attached(1003, "other.txt"));
        assertEquals(1, listed().length());
        config = new JSONObject(send("POST", BASE + "rescan", "admin", null, null).body());
        assertEquals(0, config.getInt("spaceProcessedCount"));
        assertEquals(0, listed().length());
    }

    @Test
    void adminListsAndPurgesMissingAttachments() throws Exception {
        // recorded as the scanner records them
        Attachment first = attached(2001, "first.txt");
        Attachment second = attached(2001, "second.txt");
        call(MissingAttachmentService.class, "addMissingAttachment", first);
        call(MissingAttachmentService.class, "addMissingAttachment", second);

        assertEquals(403, get(BASE, "user1").statusCode());
        JSONArray items = listed();
        // Both rows come from page 2001 in TEAM, titled "Team home".
        assertEquals(2, items.length());
        JSONObject item = items.getJSONObject(0).getJSONObject("item");
        assertEquals("TEAM", item.getJSONObject("space").getString("key"));
        assertEquals("Team home", item.getJSONObject("page").getString("title"));

        // user1 gets 403. When the admin deletes, the row goes and its attachment is marked
        // deleted in the store. The check picks the attachment by file name because the list order
        // of the two rows is not fixed.
        assertEquals(403, send("DELETE", BASE + item.getInt("id"), "user1", null, null).statusCode());
        assertEquals(204, send("DELETE", BASE + item.getInt("id"), "admin", null, null).statusCode());
        assertEquals(1, listed().length());
        assertTrue(host.content().store().getAttachment(
                item.getString("fileName").equals("first.txt") ? first.getId() : second.getId()).isDeleted());

        // A DELETE on the base path purges every row, which the service's total count confirms.
        assertEquals(204, send("DELETE", BASE, "admin", null, null).statusCode());
        assertEquals(0, listed().length());
        assertEquals(0, call(MissingAttachmentService.class, "getMissingAttachmentTotalCount"));

        assertTrue(get("/admin/attachmentChecker/MissingAttachmentScanner.action", "admin").body().contains("No valid licence"));
    }
}
