/*
 * Sends uploads through a running host from HostTestBase and checks the attachment checker filter
 * on three upload paths: the page attach action, the plugin attach action, and the REST attachment
 * endpoints, including a new version's data URL. Before each test the settings block exe with the
 * message "No programs" and allow files without an extension. Each result is checked by status,
 * redirect target and body, and by downloading the file afterwards to see whether it was stored.
 * The second test follows a refused upload to the failure page using the session cookie the
 * refusal set.
 */
package com.cyririx.confluence.plugins.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Uploads through Confluence's three upload URLs are checked against the rules and refusals explained on the failure page. */
class AttachmentCheckerFilterHostTest extends HostTestBase {

    /**
     * TEXT is 12 bytes and EXE 16 bytes, which the failure page shows as 0.01 KB and 0.02 KB.
     */
    private static final byte[] TEXT = "plain words\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] EXE = {'M', 'Z', (byte) 0x90, 0, 3, 0, 0, 0, 4, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0, 0};

    @BeforeEach
    void blockPrograms() throws Exception {
        // Blocks exe with the MIME check on and the message "No programs". The second call allows
        // files without an extension and leaves the other allowances off.
        call(AttachmentCheckerConfig.class, "saveFilterSettings", "blacklist", "exe", "on", "No programs");
        call(AttachmentCheckerConfig.class, "saveFileAllowanceSettings", "on", "off", "off", "off", "off");
    }

    /**
     * Pairs each name with the data after it as fields file_0, file_1 and so on. The LinkedHashMap
     * keeps argument order, and an odd number of arguments ends in ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Map.Entry<String, byte[]>> files(Object... namesAndData) {
        Map<String, Map.Entry<String, byte[]>> files = new LinkedHashMap<>();
        for (int i = 0; i < namesAndData.length; i += 2) {
            files.put("file_" + i / 2, Map.entry((String) namesAndData[i], (byte[]) namesAndData[i + 1]));
        }
        return files;
    }

    /**
     * Returns the status of user1 downloading the named file from page 1001; 404 means the upload
     * was not stored.
     */
    private static int download(String fileName) throws Exception {
        return get("/download/attachments/1001/" + fileName, "user1").statusCode();
    }

    @Test
    void allowedUploadsAreStoredAndBlockedOnesRefusedInEachUrlsForm() throws Exception {
        // Two allowed files redirect back to the page view, and both can be downloaded.
        HttpResponse<String> both = upload("/pages/doattachfile.action?pageId=1001", "user1",
                files("one.txt", TEXT, "two.txt", TEXT), Map.of());
        assertEquals("/confluence/pages/viewpage.action?pageId=1001", both.headers().firstValue("Location").orElse(""));
        assertEquals(200, download("one.txt"));
        assertEquals(200, download("two.txt"));
        // One refused file fails the whole batch: the response redirects to the failure page and
        // the allowed three.txt is not stored either.
        HttpResponse<String> mixed = upload("/pages/doattachfile.action?pageId=1001", "user1",
                files("three.txt", TEXT, "setup.exe", EXE), Map.of());
        assertEquals("/confluence/plugins/servlet/upload-failure", mixed.headers().firstValue("Location").orElse(""));
        assertEquals(404, download("three.txt"));

        String plugin = "/pages/plugins/attachments/doattachfile.action?pageId=1001";
        // The plugin action answers a refusal with an error fragment carrying the configured
        // message. The EXE bytes are refused even under a .txt name.
        assertEquals("<div class=\"aui-message aui-message-error\"><p>No programs</p></div>",
                upload(plugin, "user1", files("setup.txt", EXE), Map.of()).body());
        assertTrue(upload(plugin, "user1", files("four.txt", TEXT), Map.of()).body().contains("\"title\":\"four.txt\""));
        assertEquals(200, download("four.txt"));

        String rest = "/rest/api/content/1001/child/attachment";
        // The REST endpoint refuses with 415 and the message in a JSON actionErrors array.
        HttpResponse<String> refused = upload(rest, "user1", Map.of("file", Map.entry("setup.exe", EXE)), Map.of());
        assertEquals(415, refused.statusCode());
        assertEquals("{\"actionErrors\":[\"No programs\"]}", refused.body());
        String five = upload(rest, "user1", Map.of("file", Map.entry("five.txt", TEXT)), Map.of("comment", "c")).body();

        // Takes the new attachment's id from results[0].id and builds its data URL. Uploading
        // there adds a version: exe is refused with 415, while new text becomes version 2 and is
        // what a download returns.
        String data = rest + "/" + new JSONObject(five).getJSONArray("results").getJSONObject(0).getString("id") + "/data";
        assertEquals(415, upload(data, "user1", Map.of("file", Map.entry("setup.exe", EXE)), Map.of()).statusCode());
        String version = upload(data, "user1", Map.of("file", Map.entry("five.txt", "new words".getBytes(StandardCharsets.UTF_8))), Map.of()).body();
        assertTrue(version.contains("\"version\":{\"number\":2}"), version);
        assertEquals("new words", get("/download/attachments/1001/five.txt", "user1").body());
    }

    @Test
    void failurePageShowsTheErrorsAndFilesOfTheRefusedUpload() throws Exception {
        HttpResponse<String> refused = upload("/pages/doattachfile.action?pageId=1001", "user1",
                files("six.txt", TEXT, "tool.exe", EXE), Map.of());
        // Keeps only the name=value part of the cookie, everything before the first ';'.
        String session = refused.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        String back = host.baseUrl() + "/pages/viewpage.action?pageId=1001";
        // The Referer carries extra markup, and the page must put it into the back link with the
        // quote and angle brackets HTML-escaped.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + "/plugins/servlet/upload-failure"))
                .header("Cookie", session).header("Referer", back + "\"><b>hi</b>").build();
        String page = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("<li>No programs</li>"), page);
        // Sizes are shown in KB to two decimals: 12 / 1024 ≈ 0.0117 shows as 0.01, and 16 / 1024 ≈
        // 0.0156 shows as 0.02.
        assertTrue(page.contains("<tr><td>six.txt</td><td>0.01 KB</td><td>Allowed</td></tr>"), page);
        assertTrue(page.contains("<tr><td>tool.exe</td><td>0.02 KB</td><td>Refused</td></tr>"), page);
        assertTrue(page.contains("<a href=\"" + back + "&quot;&gt;&lt;b&gt;hi&lt;/b&gt;\">"), page);
        // Without the session cookie the failure page answers with a redirect instead of listing
        // errors.
        assertFalse(get("/plugins/servlet/upload-failure", null).headers().firstValue("Location").isEmpty());
    }
}
