/*
 * Drives the plugin's admin actions and REST config endpoints as "admin" and "user1", checking
 * rendered pages, then reads the stored settings back with call on AttachmentCheckerConfig. All
 * tests share the class's one host, so settings saved by one test remain for the tests after it.
 * For that reason adminTestsAFileAgainstTheRules saves its own filter settings first.
 */
package com.cyririx.confluence.plugins.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The administrator's pages for file-type blocking, the rule tester and the file-size switch. */
class FileTypeAndSizeAdminHostTest extends HostTestBase {

    private static final String ADMIN = "/admin/attachmentChecker/";
    /**
     * These bytes are uploaded under a .txt name, so the file's name and its detected content
     * disagree.
     */
    private static final byte[] EXE = {'M', 'Z', (byte) 0x90, 0, 3, 0, 0, 0, 4, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0, 0};

    private static Object config(String method, Object... args) throws Exception {
        return call(AttachmentCheckerConfig.class, method, args);
    }

    @Test
    void adminConfiguresFileTypeBlocking() throws Exception {
        // The page still answers; its body carries the licence notice.
        assertTrue(get(ADMIN + "ConfigManager.action", "admin").body().contains("No valid licence"));
        // a refused form of another page leaves the next save alone
        assertTrue(form(ADMIN + "UpdateFileSizeLimit.action", "admin", "group", "x", "groupId", "abc").body()
                .contains("The settings could not be saved."));

        HttpResponse<String> saved = form(ADMIN + "UpdateFileTypeBlocking.action", "admin", "filterMode", "blacklist",
                "extensions", "EXE, bat", "mimeTypeCheck", "on", "allowEncrypted", "on", "errorMessage", "No programs");
        assertTrue(saved.body().contains("The settings were saved."), saved.body());
        assertEquals("blacklist", config("getFilterMode"));
        // allowEncrypted was sent as "on" while allowProtected was not sent and reads "off", so an
        // absent checkbox is stored as off.
        assertEquals("on", config("getAllowEncrypted"));
        assertEquals("off", config("getAllowProtected"));

        HttpResponse<String> refused = form(ADMIN + "UpdateFileTypeBlocking.action", "admin", "filterMode", "whitelist",
                "extensions", "pdf", "errorMessage", "");
        // An empty error message refuses the whole save: the mode and message from the previous
        // save stay.
        assertTrue(refused.body().contains("Error message is required."), refused.body());
        assertEquals("No programs", config("getFileTypeErrorMessage"));

        String extensions = get(REST + "/config/extensions", "admin").body();
        // "EXE, bat" comes back lower-cased with a leading dot, and .exe lists its associated .com
        // and .dll.
        assertTrue(extensions.startsWith("[{\"extension\":\".exe\",\"associatedExtensionList\":[\".com\",\".dll\"]}"), extensions);
        assertTrue(extensions.contains("\".bat\""), extensions);
        // The full list answers 401 to user1, while the single-extension lookup also answers
        // user1.
        assertEquals(401, get(REST + "/config/extensions", "user1").statusCode());
        assertTrue(get(REST + "/config/extension?extension=jpg", "user1").body().contains("\".jpeg\""));
    }

    @Test
    void adminTestsAFileAgainstTheRules() throws Exception {
        // Saves the filter settings this test relies on, whatever an earlier test left.
        config("saveFilterSettings", "blacklist", "exe", "on", "No programs");
        assertTrue(get(ADMIN + "FileTypeAdminHelper.action", "admin").body().contains("No valid licence"));

        String page = upload(ADMIN + "DetectFileType.action", "admin", Map.of("file", Map.entry("notes.txt", EXE)), Map.of()).body();
        assertTrue(page.contains("<td>.txt</td>"), page);
        assertTrue(page.contains("<td>application/x-msdownload</td>"), page);
        assertTrue(page.contains(".dll"), page);
        // The .txt name passes the denylist, but the detected MIME type does not.
        assertTrue(page.contains("Extension allowed</th><td>true"), page);
        assertTrue(page.contains("MIME type allowed</th><td>false"), page);

        // A request with only a plain field and no file part gets the action's own error.
        String empty = upload(ADMIN + "DetectFileType.action", "admin", Map.of(), Map.of("note", "no file")).body();
        assertTrue(empty.contains("<p class=\"error\">Select a file.</p>"), empty);
    }

    @Test
    void adminSwitchesTheFileSizeCheck() throws Exception {
        assertTrue(form(ADMIN + "UpdateFileSizeChecking.action", "admin", "fileSizeCheck", "on",
                "fileSizeErrorMessage", "Too large").body().contains("The settings were saved."));
        assertEquals(true, config("isFileSizeCheckEnabled"));
        assertEquals("Too large", config("getFileSizeErrorMessage"));
        assertTrue(form(ADMIN + "UpdateFileSizeChecking.action", "admin", "fileSizeCheck", "off",
                "fileSizeErrorMessage", "").body().contains("Error message is required."));

        assertTrue(get(ADMIN + "FileSizeLimitManager.action", "admin").body().contains("No valid licence"));
        // The form sends an empty body.
        form(ADMIN + "UpdateFileSizeLimit.action", "admin"); // an unticked box means off
        assertEquals(false, config("isFileSizeCheckEnabled"));

        // The REST switch answers 403 to user1; for admin it answers "true" and turns the check
        // on.
        assertEquals(403, send("POST", REST + "/config/file-size-limit/?fileSizeCheck=on", "user1", null, null).statusCode());
        HttpResponse<String> on = send("POST", REST + "/config/file-size-limit/?fileSizeCheck=on", "admin", null, null);
        assertEquals("true", on.body());
        assertEquals(true, config("isFileSizeCheckEnabled"));
    }
}
