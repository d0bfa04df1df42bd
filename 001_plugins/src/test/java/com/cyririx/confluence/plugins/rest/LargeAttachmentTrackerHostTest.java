/*
 * Covers large-attachment tracking. The admin switches tracking on and sets a threshold in MB.
 * Uploads at or over the threshold are listed, and one removed to trash stays listed with its
 * trash flag set. With tracking off, new uploads are not listed.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyririx.confluence.plugins.HostTestBase;

/** Large-attachment tracking: large attachments tracked over the threshold, listed with their trash flag. */
class LargeAttachmentTrackerHostTest extends HostTestBase {

    private static final String CONFIG = REST + "/large-attachment/config";

    /**
     * Deny list that blocks only exe, so the .txt uploads are accepted.
     */
    @BeforeAll
    static void allowTextFiles() throws Exception {
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
    }

    private static byte[] text(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'a');
        return data;
    }

    private static JSONArray listed() throws Exception {
        return new JSONObject(get(REST + "/large-attachment/", "admin").body()).getJSONArray("itemList");
    }

    @Test
    void adminSetsTheThresholdAndUploadsOverItAreListed() throws Exception {
        assertEquals(403, get(CONFIG, "user1").statusCode());
        // Both sides go through JSONObject, so the order of keys does not affect the comparison.
        // The default is tracking off with a 250.00 MB threshold.
        assertEquals(new JSONObject("{\"trackLargeAttachment\":false,\"size\":\"250.00\"}").toString(),
                new JSONObject(get(CONFIG, "admin").body()).toString());
        // Each POST answers with only the setting it changed.
        assertEquals("{\"trackLargeAttachment\":true}", send("POST", CONFIG + "?track=on", "admin", null, null).body());
        assertEquals("{\"size\":\"0.01\"}", send("POST", CONFIG + "?size=0.01", "admin", null, null).body());

        // 0.01 MB is stored as 10486 bytes: a file of that size counts, one byte less does not
        attach(1001, "user1", "at-threshold.txt", text(10486));
        attach(1001, "user1", "below-threshold.txt", text(10485));
        JSONArray items = listed();
        // Only the file at the threshold is listed, so the threshold is inclusive.
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0).getJSONObject("item");
        assertEquals("at-threshold.txt", item.getString("fileName"));
        assertEquals("DS", item.getJSONObject("space").getString("key"));
        assertEquals("Welcome", item.getJSONObject("page").getString("title"));
        assertEquals("user1", item.getJSONObject("creator").getString("username"));
        assertEquals(false, item.getBoolean("isInTrash"));

        // Removing the attachment moves it to the trash; it stays listed, flagged as in the trash
        // and not deleted.
        send("POST", "/pages/removeattachment.action?pageId=1001&fileName=at-threshold.txt", "user1", null, null);
        item = listed().getJSONObject(0).getJSONObject("item");
        assertTrue(item.getBoolean("isInTrash"));
        assertEquals(false, item.getBoolean("isDeleted"));

        // a POST without parameters switches tracking off
        assertEquals("{\"trackLargeAttachment\":false}", send("POST", CONFIG, "admin", null, null).body());
        // 20000 bytes is over the threshold, but with tracking off the list still holds one row.
        attach(1001, "user1", "untracked.txt", text(20000));
        assertEquals(1, listed().length());
        assertEquals(403, get(REST + "/large-attachment/", "user1").statusCode());

        assertTrue(get("/admin/attachmentChecker/LargeAttachmentTracker.action", "admin").body().contains("No valid licence"));
    }
}
