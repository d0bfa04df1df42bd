/*
 * Covers per-group file size limits end to end. Rows are added, updated and deleted over REST, and
 * any request from user1 that changes them is refused. Uploads are checked against the limit of
 * the user's group. A second test renames the group of a limit row on the admin page and checks
 * the not-found and duplicate-group refusals.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.FileSizeLimitService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Per-group file size limits: kept over REST, groups renamed on the admin page, applied to uploads. */
class FileSizeLimitResourceHostTest extends HostTestBase {

    /**
     * The path ends in a group row id, optionally followed by a limit row id.
     */
    private static final String LIMITS = REST + "/config/file-size-limit/";

    private static int uploadText(String user, String fileName, int size) throws Exception {
        // Uploads a text file of exactly size bytes of 'a' to page 1001 and returns only the
        // status code.
        return upload("/rest/api/content/1001/child/attachment", user, Map.of("file", Map.entry(fileName, "a".repeat(size).getBytes())),
                Map.of()).statusCode();
    }

    @Test
    void adminKeepsLimitsPerGroupAndUploadsOverTheirGroupsLimitAreRefused() throws Exception {
        // A deny list that blocks only exe lets .txt uploads through to the size check.
        call(AttachmentCheckerConfig.class, "saveFilterSettings", "blacklist", "exe", "on", "No programs");
        call(AttachmentCheckerConfig.class, "setFileSizeCheck", "on");
        call(AttachmentCheckerConfig.class, "setFileSizeErrorMessage", "Too large for your group");
        // group 1 is confluence-administrators, 2 confluence-users; each gets an "Others" row when first read
        assertTrue(get(LIMITS + "2", "user1").body().matches("\\[\\{\"id\":\\d+,\"extension\":\"Others\",\"sizeLimit\":\"100\",\"sizeUnit\":\"MB\"}]"));

        // A 1 KB limit on txt files for group 2.
        String limit = "{\"extension\":\"txt\",\"sizeLimit\":\"1\",\"sizeUnit\":\"KB\"}";
        assertEquals(401, json("POST", LIMITS + "2", "user1", limit).statusCode());
        HttpResponse<String> added = json("POST", LIMITS + "2", "admin", limit);
        // The extension is stored with a leading dot, although it was sent without one.
        assertTrue(added.body().matches("\\{\"id\":\\d+,\"extension\":\".txt\",\"sizeLimit\":\"1\",\"sizeUnit\":\"KB\"}"), added.body());
        // Keeps the first run of digits in the body, which is the new row's id.
        String id = added.body().replaceAll("\\D*(\\d+).*", "$1");
        // The same extension with another size is refused as a duplicate, with the error under
        // "extension".
        HttpResponse<String> duplicate = json("POST", LIMITS + "2", "admin", limit.replace("\"1\"", "\"5\""));
        assertEquals(400, duplicate.statusCode());
        assertTrue(duplicate.body().contains("\"extension\""), duplicate.body());
        HttpResponse<String> badUnit = json("POST", LIMITS + "2", "admin", "{\"extension\":\"pdf\",\"sizeLimit\":\"1\",\"sizeUnit\":\"GB\"}");
        assertEquals("{\"errors\":{\"sizeUnit\":\"The unit must be KB or MB.\"}}", badUnit.body());
        // The txt row is listed ahead of the "Others" row.
        assertTrue(get(LIMITS + "2", "user1").body().startsWith("[{\"id\":" + id + ",\"extension\":\".txt\""));

        // 1025 bytes is over 1 KB (1024), so the upload is refused. Exactly 1024 bytes is
        // accepted, so the limit is inclusive.
        HttpResponse<String> over = upload("/rest/api/content/1001/child/attachment", "user1",
                Map.of("file", Map.entry("big.txt", "a".repeat(1025).getBytes())), Map.of());
        assertEquals("{\"actionErrors\":[\"Too large for your group\"]}", over.body());
        assertEquals(200, uploadText("user1", "exact.txt", 1024));
        assertEquals(200, uploadText("admin", "big.txt", 1025)); // admin's first group is confluence-administrators

        // Raising the limit to 2 KB (2048 bytes) lets a 2000-byte file through.
        assertEquals(401, json("PUT", LIMITS + "2/" + id, "user1", "{\"id\":" + id + ",\"sizeLimit\":\"2\"}").statusCode());
        assertEquals(200, json("PUT", LIMITS + "2/" + id, "admin", "{\"id\":" + id + ",\"sizeLimit\":\"2\"}").statusCode());
        assertEquals(200, uploadText("user1", "bigger.txt", 2000));
        assertEquals(401, send("DELETE", LIMITS + "2/" + id, "user1", null, null).statusCode());
        assertEquals(200, send("DELETE", LIMITS + "2/" + id, "admin", null, null).statusCode());
        // Once the txt row is deleted, only the "Others" row is left.
        assertTrue(get(LIMITS + "2", "admin").body().matches("\\[\\{[^]]*\"Others\"[^]]*}]"));
    }

    @Test
    void adminRenamesTheGroupOfALimitRow() throws Exception {
        int first = 1; // the first seeded row, confluence-administrators
        call(FileSizeLimitService.class, "getFileSizeGroups");
        // Renamed through the service, so the page starts with row 1 under a group name that no
        // longer exists.
        call(FileSizeLimitService.class, "updateFileSizeGroup", first, "former-admins"); // a group since removed
        String page = "/admin/attachmentChecker/UpdateFileSizeLimit.action";

        // An unknown group and a group another row holds are both refused; putting back the row's
        // own former group is saved.
        assertTrue(form(page, "admin", "groupId", "" + first, "group", "nosuch").body().contains("The group nosuch does not exist."));
        assertTrue(form(page, "admin", "groupId", "" + first, "group", "confluence-users").body()
                .contains("Another row already uses this group."));
        assertTrue(form(page, "admin", "groupId", "" + first, "group", "confluence-administrators").body()
                .contains("The settings were saved."));
        // the row now holds the name, so no other row may take it
        assertTrue(form(page, "admin", "groupId", "2", "group", "confluence-administrators").body()
                .contains("Another row already uses this group."));
    }
}
