/*
 * Sends downloads through a running host to check per-space download restrictions and logging. A
 * space administrator saves a deny or allow list for a space, with a message and a log mode. The
 * download filter then redirects refused users to the deny page, which shows the space's message
 * or else the site-wide one. Allowed downloads pass and may add rows to the space's download log.
 * The REST config endpoints report whether a user may download in a space and list and purge the
 * log, answering user2 with 401.
 */
package com.cyririx.confluence.plugins.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.AttachmentLogsService;

/**
 * Download permissions and logs: a space's download restriction set by its administrator,
 * enforced and logged by the download filter, the deny page, the global message and logging, the
 * space's download log and the isValid check.
 */
class AttachmentDownloadFilterHostTest extends HostTestBase {

    /**
     * Prefix of the space administration actions, used with a key parameter naming the space.
     */
    private static final String SPACE = "/spaces/attachmentChecker/";
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @BeforeAll
    static void allowTextAndImages() throws Exception {
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
    }

    /**
     * The tests read 302 statuses and Location headers from this, so the response is the filter's
     * own answer and not the page a redirect leads to.
     */
    private static HttpResponse<String> download(long pageId, String file, String user) throws Exception {
        return get("/download/attachments/" + pageId + "/" + file + "?download=true", user);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void spaceAdminDeniesAUserWhoIsSentToTheDenyPageWhileOthersDownloadAndAreLogged() throws Exception {
        // Page 1001 is in space DS, as the DS deny page and isValid results below show.
        attach(1001, "user1", "dot.png", Base64.getDecoder().decode(PNG));
        // user2 is refused the DS permission editor, while user1 gets the form.
        assertEquals(403, get(SPACE + "EditAttachmentPermissions.action?key=DS", "user2").statusCode());
        assertTrue(get(SPACE + "EditAttachmentPermissions.action?key=DS", "user1").body().contains("name=\"permissionFilterMode\""));
        // A deny list holding only user2, with a custom message and download logging on for this
        // space.
        assertTrue(form(SPACE + "UpdateAttachmentPermissions.action", "user1", "key", "DS",
                "permissionFilterMode", "denylist", "errorMessage", "Ask User One", "groupPermissions", "",
                "userPermissions", "user2", "attachmentLogMode", "on").body().contains("The settings were saved."));
        String view = get(SPACE + "AttachmentPermissions.action?key=DS", "user1").body();
        assertTrue(view.contains("user2") && view.contains("Ask User One"), view);

        // user2 is redirected to the deny page for DS, which shows the space's message. The
        // download-all action is redirected as well.
        HttpResponse<String> denied = download(1001, "welcome.txt", "user2");
        assertEquals(302, denied.statusCode());
        assertTrue(location(denied).endsWith("/plugins/DenyDownload.action?spaceKey=DS"), location(denied));
        assertTrue(get("/plugins/DenyDownload.action?spaceKey=DS", "user2").body().contains("Ask User One"));
        assertEquals(302, get("/pages/downloadallattachments.action?pageId=1001", "user2").statusCode());
        // user2 still gets the image with 200, and user1 gets 404 for a file that does not exist.
        assertEquals(200, download(1001, "dot.png", "user2").statusCode());
        assertEquals(404, download(1001, "no-such-file.txt", "user1").statusCode());
        assertEquals("Welcome to the stand-in Confluence.\n", download(1001, "welcome.txt", "user1").body());
        assertEquals("{\"isValid\":false}", get(REST + "/config/isValid/DS", "user2").body());
        assertEquals("{\"isValid\":true}", get(REST + "/config/isValid/DS", "user1").body());

        // the space logs downloads ("on") though the site's logging is off; images are not logged
        JSONArray log = new JSONArray(get(REST + "/config/attachmentLogs/DS", "user1").body());
        // Only user1's download of welcome.txt is logged; user2's refused attempts, the image and
        // the missing file add no row.
        assertEquals(1, log.length());
        assertEquals("user1", log.getJSONObject(0).getString("User"));
        assertTrue(get(SPACE + "AttachmentLogsManager.action?key=DS", "user1").body().contains("welcome.txt"));
        // a download by a user who has since gone is listed under the user's key
        call(AttachmentLogsService.class, "addAttachmentLog", "1001", "10001", "gone-user-key", "DS", "1");
        assertTrue(get(SPACE + "AttachmentLogsManager.action?key=DS", "user1").body().contains("gone-user-key"));
        // user2 gets 401 both for reading and for purging, and user1's purge empties the log.
        assertEquals(401, get(REST + "/config/attachmentLogs/DS", "user2").statusCode());
        assertEquals(401, send("POST", REST + "/config/attachmentLogs/purge/DS", "user2", null, null).statusCode());
        assertEquals(200, send("POST", REST + "/config/attachmentLogs/purge/DS", "user1", null, null).statusCode());
        assertEquals("[]", get(REST + "/config/attachmentLogs/DS", "user1").body());
    }

    @Test
    void adminSetsTheSiteWideMessageAndLogging() throws Exception {
        attach(2001, "user1", "team.txt", "team notes".getBytes(StandardCharsets.UTF_8));
        // TEAM gets an allow list of confluence-administrators with an empty message and the log
        // mode "default".
        form(SPACE + "UpdateAttachmentPermissions.action", "admin", "key", "TEAM", "permissionFilterMode", "allowlist",
                "errorMessage", "", "groupPermissions", "confluence-administrators", "userPermissions", "",
                "attachmentLogMode", "default");
        assertTrue(location(download(2001, "team.txt", "user1")).endsWith("/plugins/DenyDownload.action?spaceKey=TEAM"));
        // With the space message empty and no site message saved yet, the deny page shows the
        // built-in default text.
        assertTrue(get("/plugins/DenyDownload.action?spaceKey=TEAM", "user1").body()
                .contains("You do not have permission to download the file."));

        // Only the site administrator may set the site-wide message; user1 gets 403.
        assertEquals(403, form("/admin/attachmentChecker/UpdateDownloadPermissions.action", "user1",
                "unauthorisedDownloadErrorMessage", "Mine").statusCode());
        form("/admin/attachmentChecker/UpdateDownloadPermissions.action", "admin",
                "unauthorisedDownloadErrorMessage", "Downloads are for administrators.");
        // Once saved, the site message replaces the default on the deny page for TEAM, whose own
        // message is empty.
        assertTrue(get("/plugins/DenyDownload.action?spaceKey=TEAM", "user1").body().contains("Downloads are for administrators."));

        assertEquals("team notes", download(2001, "team.txt", "admin").body());
        // admin, in the allowed group, downloads the file, but log mode "default" follows the site
        // logging, which is still off, so no row is written.
        assertEquals("[]", get(REST + "/config/attachmentLogs/TEAM", "admin").body());
        form("/admin/attachmentChecker/UpdateDownloadLogging.action", "admin", "loggingMode", "on", "attachmentLogGroup", "");
        download(2001, "team.txt", "admin");
        // After site logging is turned on with no group, the next download adds one row and the
        // earlier download is not added later.
        assertEquals(1, new JSONArray(get(REST + "/config/attachmentLogs/TEAM", "admin").body()).length());
    }
}
