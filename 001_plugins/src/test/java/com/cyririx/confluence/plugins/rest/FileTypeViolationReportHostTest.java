/*
 * Covers the file-type violation scanner and its report. The first test schedules the scanner and
 * runs its job without a licence, then checks that the scanner recorded nothing. The second test
 * adds a violation row through the service, then reads it over REST and as an .xlsx workbook from
 * the download servlet. It also checks that the report is refused to user1 and redirects anonymous
 * users to login.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.FileTypeViolationService;
import com.cyririx.confluence.plugins.scheduler.job.ViolationScannerJobRunner;

/** The file-type violation scanner's schedule and unlicensed run, the report and its .xlsx download. */
class FileTypeViolationReportHostTest extends HostTestBase {

    private static final String BASE = REST + "/file-type-violation/";
    private static final String DOWNLOAD = "/plugins/servlet/attachment-checker/file-type-violation-report";

    /**
     * The report rows, each wrapping its details under "item".
     */
    private static JSONArray listed() throws Exception {
        return new JSONObject(get(BASE, "admin").body()).getJSONArray("itemList");
    }

    @Test
    void scheduledScannerRunsButDoesNotScanWithoutALicence() throws Exception {
        assertEquals(403, get(BASE + "config", "user1").statusCode());
        // A window from 11 PM to 5 AM the next morning, echoed back as "11:00 PM - 5:00 AM".
        JSONObject config = new JSONObject(json("POST", BASE + "config", "admin",
                "{\"startTime\":{\"hour\":\"11\",\"minute\":\"00\",\"amPm\":\"PM\"},"
                        + "\"endTime\":{\"hour\":\"5\",\"minute\":\"00\",\"amPm\":\"AM\"}}").body());
        assertTrue(config.getBoolean("isScheduled"));
        assertEquals("11:00 PM - 5:00 AM", config.getString("scheduledTime"));
        // The scheduler job id is the runner's class name.
        JobId jobId = JobId.of(ViolationScannerJobRunner.class.getName());
        assertNotNull(host.platform().scheduler().getJobDetails(jobId));

        // the seeded welcome.txt breaks the default rules (only .jpg allowed), yet nothing is scanned
        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, runJob(ViolationScannerJobRunner.class).getRunOutcome());
        config = new JSONObject(send("POST", BASE + "rescan", "admin", null, null).body());
        assertEquals("Never", config.getString("lastRunStartTime"));
        assertEquals("0 of 5 spaces scanned", config.getString("status"));
        assertEquals(0, listed().length());
    }

    @Test
    void adminReadsTheReportAndDownloadsItAsAWorkbook() throws Exception {
        // recorded as the scanner records a violation
        Attachment welcome = bean(AttachmentManager.class).getAttachment(host.content().getPage(1001), "welcome.txt");
        // The last two booleans are passed exactly as given; the test checks only the row's file,
        // space and page.
        call(FileTypeViolationService.class, "addViolatedAttachment", welcome, "txt", "text/plain", false, true);

        assertEquals(403, get(BASE, "user1").statusCode());
        JSONObject item = listed().getJSONObject(0).getJSONObject("item");
        assertEquals("welcome.txt", item.getString("fileName"));
        assertEquals("DS", item.getJSONObject("space").getString("key"));
        // The admin page shows the licence notice, while the REST report still serves the row.
        assertTrue(get("/admin/attachmentChecker/FileTypeViolationReport.action", "admin").body().contains("No valid licence"));

        HttpResponse<byte[]> download = download("admin");
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                download.headers().firstValue("Content-Type").orElse(""));
        // Row 0 is the header, so a last row index of 1 means exactly one data row. The cells
        // checked are 1, 2, 4, 8 and 10.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download.body()))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals(1, sheet.getLastRowNum());
            Row row = sheet.getRow(1);
            assertEquals("admin", row.getCell(1).getStringCellValue());
            assertEquals("welcome.txt", row.getCell(2).getStringCellValue());
            assertEquals("txt", row.getCell(4).getStringCellValue());
            assertEquals("DS", row.getCell(8).getStringCellValue());
            assertEquals("Welcome", row.getCell(10).getStringCellValue());
        }

        // user1 gets a page carrying the refusal text; anonymous users are sent to login with a
        // return destination.
        assertTrue(get(DOWNLOAD, "user1").body().contains("Only Confluence administrators can download"));
        HttpResponse<String> anonymous = get(DOWNLOAD, null);
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.action?os_destination="));
    }

    /**
     * Uses its own client to read the body as raw bytes, which the workbook parser needs. Basic
     * auth carries the user name as both name and password.
     */
    private static HttpResponse<byte[]> download(String user) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.baseUrl() + DOWNLOAD))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + user).getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
