/*
 * Runs the quota summary export end to end against a running host, reached through the helpers of
 * HostTestBase. The export servlet sends anonymous callers to the login page and refuses a
 * logged-in non-administrator. The admin then sets a 2 KB quota and a schedule, and the attachment
 * calculation job runs. Last, the admin downloads the export with a space filter, and Apache POI
 * reads the .xlsx back into rows of strings. The order matters, because the sheet only has figures
 * to check once the job has calculated them.
 */
package com.cyririx.confluence.plugins.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;

/** Quota summary export: the quota summary as an .xlsx workbook, for system administrators only. */
class QuotaSummaryServletHostTest extends HostTestBase {

    private static final String EXPORT = "/plugins/servlet/attachment-checker/quota-summary";

    @Test
    void systemAdministratorDownloadsTheFilteredSummary() throws Exception {
        HttpResponse<String> anonymous = get(EXPORT, null);
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElseThrow().contains("/login.action"));
        // user1 is logged in but is not a system administrator, and only the refusal text in the
        // body is asserted, not the status code.
        String refused = get(EXPORT, "user1").body();
        assertTrue(refused.contains("Only system administrators can download the quota summary."), refused);

        json("POST", REST + "/quota-summary/config", "admin", "{\"quotaAllocated\":\"2\",\"quotaUnit\":\"KB\"}");
        // A 12:00 AM start is hour 0, and DateHelperTest shows that an end of 0:00 AM is rendered
        // as "until done" instead of as a time.
        json("POST", REST + "/quota-summary/config", "admin",
                "{\"scheduledJob\":{\"startTime\":{\"hour\":\"12\",\"minute\":\"00\",\"amPm\":\"AM\"},"
                        + "\"endTime\":{\"hour\":\"0\",\"minute\":\"00\",\"amPm\":\"AM\"}}}");
        runJob(CalculateAttachmentJobRunner.class);

        // The body is binary, so BodyHandlers.ofByteArray keeps the workbook bytes intact, where a
        // String body would decode them. The query keeps only global spaces whose key or name
        // holds "s".
        HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(host.baseUrl() + EXPORT + "?spaceType=global&query=s"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());
        // The file name carries eight digits for the date and six for the time.
        assertTrue(download.headers().firstValue("Content-Disposition").orElseThrow().matches(
                "attachment; filename=quotasummary-\\d{8}-\\d{6}\\.xlsx"));
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(download.body()))) {
            Sheet sheet = workbook.getSheet("Quota summary");
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // POI's getStringCellValue throws for a numeric cell, so this loop also proves
                // that every cell, sizes included, is written as text.
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        assertEquals(List.of("Space key", "Space name", "Allocated (KB)"), rows.get(0).subList(0, 3));
        // global spaces whose key or name holds "s": DS (welcome.txt, 36 bytes), PRIV, TEAM
        assertEquals(List.of("DS", "Demonstration Space", "2.00", "0.04", "1.96"), rows.get(1));
        assertEquals(List.of("PRIV", "TEAM"), List.of(rows.get(2).get(0), rows.get(3).get(0)));
        // The header row plus exactly three matching spaces.
        assertEquals(4, rows.size());
    }
}
