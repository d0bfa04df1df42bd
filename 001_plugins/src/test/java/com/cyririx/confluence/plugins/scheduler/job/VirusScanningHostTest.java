/*
 * Exercises virus scanning against a real clamscan binary: validation of the settings, queueing of
 * uploads and new versions, the assignment and scan jobs, replacing infected files, error records,
 * pausing a node after repeated failures, and the mails and page comments that report them. Tests
 * run the jobs by hand through runJob, read the queue and settings through service calls, and read
 * mails from files in the host's mail folder. Each test starts with an empty queue and no recorded
 * errors, but mails are kept, so mail checks compare counts taken before and after. The helpers
 * are static so the cluster test can reuse them.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.utils.AttachmentHelper;

/**
 * Virus scanning (configuration, queue, scan, node status, error report, daily mail, comment
 * switch) with Debian's clamscan, pointed at the one EICAR signature in stubs/clamav. A missing
 * signature file makes clamscan fail (exit 2), which is the error path.
 */
class VirusScanningHostTest extends HostTestBase {

    /**
     * The scanner binary every test configures, at the path where Debian installs clamscan.
     */
    static final String CLAMSCAN = "/usr/bin/clamscan";
    /**
     * Resolved against the working directory and made absolute, so the options name the same file
     * wherever the scanner is started.
     */
    static final String SIGNATURES = Path.of("../stubs/clamav/eicar.ndb").toAbsolutePath().normalize().toString();
    /**
     * -d makes clamscan load only that signature file, and --no-summary leaves only the per-file
     * lines in its output.
     */
    static final String OPTIONS = "-d " + SIGNATURES + " --no-summary";
    /**
     * Points at a file that does not exist, so every scan with these options fails with an error
     * instead of giving a result.
     */
    static final String BROKEN = "-d " + SIGNATURES + ".missing --no-summary";
    // in two parts, so that this source file holds no EICAR string
    static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*")
            .getBytes(StandardCharsets.US_ASCII);
    /**
     * Content that a replaced infected file gets; compared with the downloaded body after a scan.
     */
    static final String PLACEHOLDER = "This is a placeholder to replace the infected file";
    static final String STATUS = REST + "/scanning-status";

    /**
     * Only exe is blocked, so text uploads are accepted; the cluster test calls this method as
     * well.
     */
    @BeforeAll
    static void allowTextFilesAndLeaveTheScanToTheTests() throws Exception {
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "errorMessage", "No");
        // the scan's every-minute schedule would race the runs below: its first run is put off a day
        host.platform().scheduler().scheduleJob(VirusScanningJobRunner.jobId, JobConfig.forJobRunnerKey(VirusScanningJobRunner.jobRunnerKey)
                .withRunMode(RunMode.RUN_LOCALLY).withSchedule(Schedule.forInterval(60_000, new Date(System.currentTimeMillis() + 86_400_000))));
    }

    @BeforeEach
    void emptyQueueAndNoErrors() throws Exception {
        // The tests share one host, so a queue or errors left by an earlier test would change the
        // counts asserted here.
        call(AttachmentToScanService.class, "deleteAll");
        // Cast to Object so that the varargs call passes one null argument rather than a null
        // array.
        call(AssignedNodeService.class, "clearErrors", (Object) null);
    }

    /**
     * The whole queue, across all nodes.
     */
    static int queued() throws Exception {
        return (Integer) call(AttachmentToScanService.class, "getAttachmentToScanCount");
    }

    /**
     * The administrator's view of the queue; each entry wraps its attachment under "item".
     */
    static JSONArray queueItems() throws Exception {
        return new JSONObject(get(REST + "/scanning-queue/", "admin").body()).getJSONArray("itemList");
    }

    /** Posts the scanning section of the configuration: scanning on, the group and comment author set. */
    static HttpResponse<String> configure(String scannerPath, String options, String... switches) throws Exception {
        // The alert actor is the user who authors the page comments, which is why the comment
        // checks expect "admin: ".
        List<String> pairs = new ArrayList<>(List.of("virusScanning", "on", "scannerPath", scannerPath, "scannerOption", options,
                "groupToEmail", "confluence-administrators", "virusAlertActor", "admin"));
        // Extra checkbox pairs such as "deleteIfInfected", "on"; a checkbox that is not sent is
        // saved as off, as the isDeleteIfInfected check shows.
        pairs.addAll(List.of(switches));
        return form("/admin/attachmentChecker/UpdateVirusScanning.action", "admin", pairs.toArray(String[]::new));
    }

    /**
     * Fails unless the scan job succeeds; a paused node's run is aborted, so that case calls
     * runJob directly.
     */
    static void scan() {
        assertEquals(RunOutcome.SUCCESS, runJob(VirusScanningJobRunner.class).getRunOutcome());
    }

    static List<String> mails() throws IOException {
        Path folder = host.platform().mailFolder();
        // No folder yet means no mail has been sent.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<String> mails = new ArrayList<>();
        // Each file in the folder holds one mail; the try block closes the directory stream.
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                mails.add(Files.readString(file));
            }
        }
        return mails;
    }

    /**
     * Mails build up across tests, so callers compare this count before and after.
     */
    static long mailsWith(String text) throws IOException {
        return mails().stream().filter(mail -> mail.contains(text)).count();
    }

    /**
     * Formats each comment as "author: body" for the checks below.
     */
    static List<String> comments(long pageId) {
        Page page = host.content().getPage(pageId);
        return host.content().comments(page).stream().map(c -> c.getCreator().getName() + ": " + c.getBodyAsString()).toList();
    }

    /**
     * The first attachment with that name; fails the test if the page has none.
     */
    static Attachment attachment(long pageId, String fileName) {
        return host.content().getPage(pageId).getAttachments().stream()
                .filter(a -> a.getFileName().equals(fileName)).findFirst().orElseThrow();
    }

    static JSONArray errors() throws Exception {
        return new JSONArray(get(REST + "/report/virus-scan/error", "admin").body());
    }

    @Test
    void adminConfiguresScanningAndTheAssignmentJobFollowsTheSwitches() throws Exception {
        // An empty path, a missing file, a file that cannot be run (the signature file) and a
        // folder each get their own message.
        assertTrue(configure("", OPTIONS).body().contains("Enter the full path of the scanner."));
        assertTrue(configure("/no/such/clamscan", OPTIONS).body().contains("No file was found at /no/such/clamscan."));
        assertTrue(configure(SIGNATURES, OPTIONS).body().contains("cannot be run"));
        assertTrue(configure("/usr/bin", OPTIONS).body().contains("/usr/bin is a folder"));

        // Only emailIfInfected is sent, so infected files are mailed about but not deleted.
        assertTrue(configure(CLAMSCAN, OPTIONS, "emailIfInfected", "on").body().contains("The settings were saved."));
        assertEquals("ClamAV", get(REST + "/config/scanner", "admin").body());
        assertEquals(OPTIONS, call(AttachmentCheckerConfig.class, "getScannerOption"));
        assertEquals("admin", ((ConfluenceUser) call(AttachmentCheckerConfig.class, "getVirusAlertActorUser")).getName());
        assertEquals(List.of(true, false), List.of(call(AttachmentCheckerConfig.class, "isEmailIfInfected"),
                call(AttachmentCheckerConfig.class, "isDeleteIfInfected")));
        // Saving with scanning on schedules the assignment job, and uploads are queued from then
        // on.
        assertTrue(host.platform().scheduler().getJobDetails(AttachmentAssignmentJobRunner.jobId) != null);
        attach(1003, "user1", "pending.txt", "pending".getBytes());
        assertEquals(1, queued());

        // both switches off: the assignment job goes and so does the queue
        form("/admin/attachmentChecker/UpdateVirusScanning.action", "admin", "scannerPath", CLAMSCAN, "scannerOption", OPTIONS,
                "groupToEmail", "confluence-administrators", "virusAlertActor", "");
        // Without the virusScanning field the assignment job is unscheduled and the queue emptied.
        assertNull(host.platform().scheduler().getJobDetails(AttachmentAssignmentJobRunner.jobId));
        assertEquals(0, queued());
        assertEquals(false, call(AttachmentCheckerConfig.class, "isVirusScanning"));
    }

    @Test
    void uploadsAndNewVersionsAreQueuedButNotThePlaceholderAndAdministratorsSeeTheQueue() throws Exception {
        configure(CLAMSCAN, OPTIONS);
        attach(1003, "user1", "versions.txt", "one".getBytes());
        attach(1003, "user2", "versions.txt", "two".getBytes());
        // The admin page shows the licence message, so the queue is checked through REST instead.
        assertTrue(get("/admin/attachmentChecker/AttachmentScanningQueue.action", "admin").body().contains("No valid licence"));
        assertEquals(403, get(REST + "/scanning-queue/", "user1").statusCode());
        JSONArray items = queueItems();
        assertEquals(2, items.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = items.getJSONObject(i).getJSONObject("item");
            assertEquals("versions.txt", item.getString("fileName"));
            // Entries come in upload order: version 1 by user1, then version 2 by user2.
            assertEquals(i + 1, item.getInt("version"));
            assertEquals("DS", item.getJSONObject("space").getString("key"));
            assertEquals(i == 0 ? "user1" : "user2", item.getJSONObject("creator").getString("username"));
        }
        long id = attachment(1003, "versions.txt").getId();

        // the placeholder that replaces version 2 is version 3, and is not queued
        assertEquals(true, call(AttachmentHelper.class, "deleteAttachmentIfRequired", true, id, 2, null));
        assertEquals(3, attachment(1003, "versions.txt").getVersion());
        // Still the two earlier entries: the placeholder version was not queued.
        assertEquals(2, queued());
    }

    @Test
    void assignmentJobOnTheOneNodeLeavesTheQueueToTheScanner() throws Exception {
        configure(CLAMSCAN, OPTIONS);
        attach(1003, "user2", "unassigned.txt", "waiting".getBytes());
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
        // not clustered: nothing is assigned to a node, so the scan reads the whole queue
        assertEquals(1, ((Object[]) call(AttachmentToScanService.class, "getAttachmentToScan")).length);
        // Once its run is over, the assignment job's running flag is cleared.
        assertEquals(false, call(AttachmentCheckerConfig.class, "isAttachmentAssignmentJobRunning"));
    }

    @Test
    void scanReplacesAnInfectedFileMailsAndCommentsPassesACleanOneAndRecordsAFailingScanner() throws Exception {
        // Infected files are deleted, infections and errors are mailed, and stored files are
        // checked for existence.
        configure(CLAMSCAN, OPTIONS, "deleteIfInfected", "on", "emailIfInfected", "on", "emailIfError", "on", "missingFileCheck", "on");
        // Turns on the dark feature under which scan results are also posted as page comments.
        send("POST", REST + "/dark-feature/virus-scanning-comment?enable=true", "admin", null, null);
        attach(2001, "user1", "eicar.txt", EICAR);
        attach(2001, "user1", "clean.txt", "nothing to see".getBytes());
        attach(2001, "user1", "gone.txt", "data lost".getBytes());
        // Removes gone.txt's stored file so that the scan finds it missing.
        Files.delete(host.content().store().getAttachmentFile(attachment(2001, "gone.txt")));
        scan();

        // The current version is now the placeholder text, and version 1 with the infected content
        // can no longer be downloaded.
        assertEquals(PLACEHOLDER, get("/download/attachments/2001/eicar.txt", "user1").body());
        assertEquals(404, get("/download/attachments/2001/eicar.txt?version=1", "user1").statusCode());
        assertEquals(1, mailsWith("infected file <strong>eicar.txt</strong>"));
        assertTrue(mails().stream().anyMatch(m -> m.contains("eicar.txt") && m.contains("The file has been deleted.")));
        JSONArray errors = errors();
        // Only the infection is in the error report; neither the missing file nor the clean one
        // is.
        assertEquals(1, errors.length());
        JSONObject infection = errors.getJSONObject(0);
        assertEquals("eicar.txt", infection.getJSONObject("attachment").getString("fileName"));
        // clamscan exits with 1 when it finds a virus; the record keeps that code and the
        // scanner's output.
        assertEquals(1, infection.getInt("exitCode"));
        assertTrue(infection.getBoolean("isInfection"));
        assertTrue(infection.getString("output").contains("Eicar-Test-Signature"));
        List<String> comments = comments(2001);
        assertEquals(2, comments.size()); // eicar.txt replaced, gone.txt missing; clean.txt passed
        assertTrue(comments.get(0).startsWith("admin: ") && comments.get(0).contains("eicar.txt") && comments.get(0).contains("placeholder"));
        assertTrue(comments.get(1).startsWith("admin: ") && comments.get(1).contains("gone.txt"));
        // Every scanned item has left the queue, whatever its result.
        assertEquals(0, queued());

        // a scanner that fails is an error, not an infection; the options' placeholders are expanded
        configure(CLAMSCAN, "-d " + SIGNATURES + "-${attachment.id}-${attachment.creator.name} --no-summary", "emailIfError", "on");
        attach(2001, "user2", "unscannable.txt", "fine".getBytes());
        long id = attachment(2001, "unscannable.txt").getId();
        scan();
        JSONObject error = errors().getJSONObject(0);
        // clamscan exits with 2 when it cannot load its signatures; that is recorded as an error,
        // not an infection.
        assertEquals(2, error.getInt("exitCode"));
        assertFalse(error.getBoolean("isInfection"));
        // The placeholders were filled in with the attachment's id and creator name, as the
        // signature path in the scanner's output shows.
        assertTrue(error.getString("output").contains(SIGNATURES + "-" + id + "-user2"), error.getString("output"));
        assertEquals(1, mailsWith("error while scanning <strong>unscannable.txt</strong>"));
        // The error mail carries the full command line with the placeholders expanded.
        assertEquals(1, mailsWith(CLAMSCAN + " -d " + SIGNATURES + "-" + id + "-user2 --no-summary "));
        // A failed scan leaves the file as it was.
        assertEquals("fine", get("/download/attachments/2001/unscannable.txt", "user2").body());
    }

    @Test
    void fiveFailuresPauseTheNodeAndAreReportedAndRescanOrClearResumes() throws Exception {
        // Every scan of these five files fails.
        configure(CLAMSCAN, BROKEN);
        for (int i = 1; i <= 5; i++) {
            attach(1003, "user2", "broken" + i + ".txt", ("file " + i).getBytes());
        }
        // Counted before the scan, since the folder keeps mails from earlier tests.
        long pausedMails = mailsWith("virus scanning safety limit alert");
        scan();
        assertTrue(get("/admin/attachmentChecker/AttachmentScanningStatus.action", "admin").body().contains("No valid licence"));
        assertEquals(403, get(STATUS + "/", "user1").statusCode());
        // The only node's status: paused after five errors.
        JSONObject node = new JSONArray(get(STATUS + "/", "admin").body()).getJSONObject(0);
        assertTrue(node.getBoolean("isPaused"));
        assertEquals(5, node.getInt("errorCount"));
        assertEquals(pausedMails + 1, mailsWith("virus scanning safety limit alert"));
        assertEquals("error", new JSONObject(get(STATUS + "/alert", "admin").body()).getString("type"));
        // A paused node's scan run is aborted rather than scanning again.
        assertEquals(RunOutcome.ABORTED, runJob(VirusScanningJobRunner.class).getRunOutcome());
        // the error report lists the failed attachments with their page and space
        assertTrue(get("/admin/attachmentChecker/VirusScanErrorReport.action", "admin").body().contains("No valid licence"));
        assertEquals(403, get(REST + "/report/virus-scan/", "user1").statusCode());
        JSONObject report = new JSONObject(get(REST + "/report/virus-scan/", "admin").body());
        JSONObject attachment = report.getJSONArray("itemList").getJSONObject(0).getJSONObject("item").getJSONObject("attachment");
        assertTrue(attachment.getString("fileName").startsWith("broken"));
        assertEquals("Meeting notes", attachment.getJSONObject("page").getString("title"));
        assertEquals("DS", attachment.getJSONObject("space").getString("key"));

        // Rescan queues the five failed attachments again and removes the alert.
        assertEquals("5 attachments were queued for scanning again.", send("POST", STATUS + "/rescan", "admin", null, null).body());
        assertEquals(5, queued());
        assertEquals(204, get(STATUS + "/alert", "admin").statusCode());

        scan(); // still failing: paused again
        assertEquals(405, get(STATUS + "/clear", "admin").statusCode()); // a link or an image clears nothing
        assertTrue(new JSONArray(get(STATUS + "/", "admin").body()).getJSONObject(0).getBoolean("isPaused"));
        // Only a POST clears: it unpauses the node and resets its error count to zero.
        assertEquals(204, send("POST", STATUS + "/clear", "admin", null, null).statusCode());
        node = new JSONArray(get(STATUS + "/", "admin").body()).getJSONObject(0);
        assertFalse(node.getBoolean("isPaused"));
        assertEquals(0, node.getInt("errorCount"));
    }

    @Test
    void darkFeatureSwitchesFromCommentsToTheDailyMailWhileANodeHasErrors() throws Exception {
        String path = REST + "/dark-feature/virus-scanning-comment?enable=";
        configure(CLAMSCAN, BROKEN);
        // Only administrators may switch the feature.
        assertEquals(403, send("POST", path + "false", "user1", null, null).statusCode());
        assertEquals("false", send("POST", path + "false", "admin", null, null).body());
        attach(1001, "user2", "daily.txt", "daily".getBytes());
        scan();
        // With the feature off, the failure is not posted as a comment on the page.
        assertTrue(comments(1001).stream().noneMatch(c -> c.contains("daily.txt")));
        long daily = mailsWith("virus scanning daily alert");
        // The daily mail job sends a mail because a node has errors.
        assertEquals(RunOutcome.SUCCESS, runJob(VirusScanningEmailJobRunner.class).getRunOutcome());
        assertEquals(daily + 1, mailsWith("virus scanning daily alert"));

        // Switching comments back on stops the daily mail, so the count stays the same.
        assertEquals("true", send("POST", path + "true", "admin", null, null).body());
        runJob(VirusScanningEmailJobRunner.class);
        assertEquals(daily + 1, mailsWith("virus scanning daily alert"));
    }
}
