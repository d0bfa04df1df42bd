/*
 * Exercises the space quota feature over HTTP against a running host: admin-only quota changes,
 * per-space reads and recount queueing, the alert returned by the status endpoint, and refusal of
 * uploads that would overfill a space. The one-time setup saves the quota form with checking off,
 * runs the usage calculation job, and only then turns checking on, so the tests start with sizes
 * already counted. All tests share one host and its spaces, so a quota one test leaves on DS is
 * seen by the others; the alert test sets the DS quota before each check it makes.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;

/** Per-space quotas, the quota alert, and the quota part of the upload filter. */
class SpaceQuotaResourceHostTest extends HostTestBase {

    /**
     * Prefix for the space resource; callers append a space key and an action, for example
     * "DS/quota" or "~user1/queue".
     */
    private static final String SPACE = REST + "/space/";

    /** Quota settings (default 5 KB, alert at 80 %), then the usage calculated, then quota checking on. */
    @BeforeAll
    static void calculateUsage() throws Exception {
        // Only exe is blacklisted, so the text files uploaded here pass the type filter and the
        // quota alone decides whether they are accepted.
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
        quotaSettings("off", "on"); // on only once the usage is calculated
        json("POST", QuotaSummaryResourceHostTest.CONFIG, "admin", QuotaSummaryResourceHostTest.scheduledJob());
        runJob(CalculateAttachmentJobRunner.class);
        assertEquals(200, json("POST", QuotaSummaryResourceHostTest.CONFIG, "admin", "{\"quotaCheck\":\"on\"}").statusCode());
    }

    /**
     * Saves the whole quota form with a default of 5 KB, an alert from 80 %, and the "Space full"
     * and "Nearly full" messages that the tests later compare against. allowUsersToView decides
     * whether users who are not space admins see the space tools' quota link.
     */
    private static void quotaSettings(String quotaCheck, String allowUsersToView) throws Exception {
        form("/admin/attachmentChecker/UpdateQuotaChecking.action", "admin", "defaultQuotaAllocated", "5",
                "defaultQuotaUnit", "KB", "quotaCheck", quotaCheck, "quotaCheckErrorMessage", "Space full", "quotaAlertThreshold", "80",
                "quotaAlertMessage", "Nearly full", "allowUsersToViewSpaceQuota", allowUsersToView,
                "spaceQuotaTipsText", "", "spaceQuotaTipsUrl", "");
    }

    /**
     * Sends with no body, fails the test with the response body as its message unless the status
     * is 200, and parses the answer as JSON.
     */
    private static JSONObject quota(String method, String path, String user) throws Exception {
        HttpResponse<String> response = send(method, SPACE + path, user, null, null);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Answers 204 when there is nothing to alert about, otherwise a JSON object with type, message
     * and hasViewSpaceQuotaPermission.
     */
    private static HttpResponse<String> status(String spaceKey, String user) throws Exception {
        return get(SPACE + spaceKey + "/status", user);
    }

    @Test
    void adminSetsAQuotaAndSpaceAdminQueuesARecount() throws Exception {
        // user1 is DS's space admin and is still refused: only Confluence administrators may set a
        // quota.
        HttpResponse<String> refused = send("POST", SPACE + "DS/quota?quotaAllocated=10", "user1", null, null);
        assertEquals(403, refused.statusCode());
        assertEquals("Only Confluence administrators can change space quotas.", refused.body());
        JSONObject ds = quota("POST", "DS/quota?quotaAllocated=10", "admin");
        assertEquals("10.00", ds.getString("quotaAllocated"));
        assertFalse(ds.getBoolean("isQuotaDefault"));
        assertEquals("10.00", quota("GET", "DS/quota", "user2").getString("quotaAllocated"));
        // Reading a quota needs access to the space: user2 cannot see PRIV, and anonymous users
        // cannot read DS.
        assertEquals(403, get(SPACE + "PRIV/quota", "user2").statusCode());
        assertEquals(403, get(SPACE + "DS/quota", null).statusCode());
        // An unknown space key is a bad request, not a forbidden one.
        assertEquals(400, send("POST", SPACE + "NOPE/quota?quotaAllocated=1", "admin", null, null).statusCode());
        // An empty value drops the space's own quota, so it falls back to the 5 KB default and is
        // flagged as the default again.
        ds = quota("POST", "DS/quota?quotaAllocated=", "admin");
        assertEquals("5.00", ds.getString("quotaAllocated"));
        assertTrue(ds.getBoolean("isQuotaDefault"));

        // uploads change the size at once; the counts follow when the queued space is recounted
        attach(4001, "user1", "notes.txt", "my notes".getBytes());
        // Still zero right after the upload, because the version count is only updated when the
        // space is recounted.
        assertEquals(0, quota("GET", "~user1/quota", "user1").getInt("currentVersionsCount"));
        assertEquals(403, send("POST", SPACE + "~user1/queue", "user2", null, null).statusCode());
        // user2 may not queue user1's personal space, but its owner may.
        assertTrue(quota("POST", "~user1/queue", "user1").getBoolean("isAddedToQueue"));
        runJob(CalculateAttachmentJobRunner.class);
        JSONObject personal = quota("GET", "~user1/quota", "user1");
        // The calculation job recounts the queued space and takes it off the queue, so the flag is
        // false again.
        assertFalse(personal.getBoolean("isAddedToQueue"));
        assertEquals(1, personal.getInt("currentVersionsCount"));

        // the space tools' link and page, behind CanViewSpaceQuotaCondition
        String link = "SpaceQuotaManager.action?key=DS";
        // With viewing allowed for users, even user2, who is not DS's admin, sees the link.
        assertTrue(get("/pages/viewpage.action?pageId=1001", "user2").body().contains(link));
        quotaSettings("on", "off");
        assertFalse(get("/pages/viewpage.action?pageId=1001", "user2").body().contains(link));
        assertTrue(get("/pages/viewpage.action?pageId=1001", "user1").body().contains(link)); // DS's space admin
        quotaSettings("on", "on");
        // The page behind the link shows the licence message; an unknown key shows its own
        // not-found message.
        assertTrue(get("/spaces/attachmentChecker/" + link, "user1").body().contains("No valid licence"));
        assertTrue(get("/spaces/attachmentChecker/SpaceQuotaManager.action?key=NOPE", "user1").body()
                .contains("The space NOPE was not found."));
    }

    @Test
    void alertWarnsAtTheThresholdAndErrsAtTheQuota() throws Exception {
        // DS holds welcome.txt, 36 bytes
        json("POST", QuotaSummaryResourceHostTest.CONFIG, "admin", "{\"quotaCheck\":\"off\"}");
        // With checking off, 36 of 41 bytes (87.8 %, past the threshold) still gives no alert.
        quota("POST", "DS/quota?quotaAllocated=0.04", "admin");
        assertEquals(204, status("DS", "user2").statusCode());
        json("POST", QuotaSummaryResourceHostTest.CONFIG, "admin", "{\"quotaCheck\":\"on\"}");

        // 36 bytes of 1024 is 3.5 %, below 80 %, so there is no alert.
        quota("POST", "DS/quota?quotaAllocated=1", "admin"); // 3.5 %
        assertEquals(204, status("DS", "user2").statusCode());
        // 0.04 KB is 40.96 bytes, taken as 41; 36 / 41 is 87.8 %, at least 80 %, so user2 gets the
        // warning.
        quota("POST", "DS/quota?quotaAllocated=0.04", "admin"); // 41 bytes: 87.8 %
        assertEquals(Map.of("type", "warning", "message", "Nearly full", "hasViewSpaceQuotaPermission", true),
                new JSONObject(status("DS", "user2").body()).toMap());
        // 0.035 KB is 35.84 bytes, taken as 36, so the space is full and the error is given; an
        // anonymous user has no permission to view the quota.
        quota("POST", "DS/quota?quotaAllocated=0.035", "admin"); // 36 bytes: 100 %
        assertEquals(Map.of("type", "error", "message", "Space full", "hasViewSpaceQuotaPermission", false),
                new JSONObject(status("DS", null).body()).toMap());
        // Zero means no limit, and an unknown space gives no alert either.
        quota("POST", "DS/quota?quotaAllocated=0", "admin"); // unlimited
        assertEquals(204, status("DS", "user2").statusCode());
        assertEquals(204, status("NOPE", "user2").statusCode());
    }

    @Test
    void uploadBeyondTheSpaceQuotaIsRefusedWithTheUsage() throws Exception {
        // TEAM starts with nothing used and 1024 bytes allowed.
        quota("POST", "TEAM/quota?quotaAllocated=1", "admin"); // 1024 bytes, none used
        String attach = "/rest/api/content/2001/child/attachment";
        assertEquals(200, upload(attach, "user1", Map.of("file", Map.entry("a.txt", new byte[1000])), Map.of()).statusCode());
        // 1000 + 100 bytes would pass 1024, so the upload is refused; the message shows 1000 /
        // 1024 = 0.98 KB used, 24 bytes = 0.02 KB free and 100 bytes = 0.10 KB.
        HttpResponse<String> refused = upload(attach, "user1", Map.of("file", Map.entry("b.txt", new byte[100])), Map.of());
        assertEquals(415, refused.statusCode());
        String message = new JSONObject(refused.body()).getJSONArray("actionErrors").getString(0);
        assertEquals("Space full\n\nUsed: \t 0.98 KB of 1.00 KB\nAvailable: \t 0.02 KB\nFile size: \t 0.10 KB", message);
        // The form upload of the same file is refused by a redirect to the upload-failure servlet
        // rather than by a status code.
        HttpResponse<String> form = attach(2001, "user1", "b.txt", new byte[100]);
        assertTrue(form.headers().firstValue("Location").orElseThrow().endsWith("/plugins/servlet/upload-failure"));
        // what exactly fills the quota still fits
        assertTrue(attach(2001, "user1", "c.txt", new byte[24]).headers().firstValue("Location").orElseThrow()
                .endsWith("/pages/viewpage.action?pageId=2001"));
        // After c.txt all 1024 bytes are used, so even one more byte is refused.
        assertEquals(415, upload(attach, "user1", Map.of("file", Map.entry("d.txt", new byte[1])), Map.of()).statusCode());
    }
}
