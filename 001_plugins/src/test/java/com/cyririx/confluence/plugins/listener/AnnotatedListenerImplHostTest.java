/*
 * Checks that the plugin keeps each space's attachment usage in step with content events. It
 * uploads versions, removes versions and whole attachments, moves a page, then creates and removes
 * a space, and reads the usage back over REST after each step. Before that, one calculation job
 * run gives the starting figures, and only then is quota checking switched on. At the end it stops
 * the host and checks that the listener's page-move pool shut down with it.
 */
package com.cyririx.confluence.plugins.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;

/** Usage kept in step: each content event keeps the space usage that the quota summary and the quota alert report in step. */
class AnnotatedListenerImplHostTest extends HostTestBase {

    /**
     * Base of the per-space REST resources: quota and status.
     */
    private static final String SPACE = REST + "/space/";
    private static final String CONFIG = REST + "/quota-summary/config";

    /** Bytes used, as the space's quota reports them (the unit is bytes here). */
    private static String used(String spaceKey) throws Exception {
        // quotaUsed comes back as a string with two decimals, such as "36.00".
        return new JSONObject(get(SPACE + spaceKey + "/quota", "admin").body()).getString("quotaUsed");
    }

    private static void post(String path) throws Exception {
        // Actions that succeed answer with a redirect, so any 3xx status counts as success here.
        assertEquals(3, send("POST", path, "admin", null, null).statusCode() / 100, path);
    }

    @Test
    void uploadsRemovalsMovesAndSpacesChangeTheUsage() throws Exception {
        // A deny list that blocks only exe, so the .bin uploads below are accepted.
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
        // Sets the quota unit to bytes, so the used figures below read in bytes.
        json("POST", CONFIG, "admin", "{\"quotaAllocated\":\"0\",\"quotaUnit\":\"B\"}");
        json("POST", CONFIG, "admin", "{\"scheduledJob\":{\"startTime\":{\"hour\":\"12\",\"minute\":\"00\",\"amPm\":\"AM\"},"
                + "\"endTime\":{\"hour\":\"0\",\"minute\":\"00\",\"amPm\":\"AM\"}}}");
        // The job gives every space its starting figures; checking is switched on only after the
        // job has run.
        runJob(CalculateAttachmentJobRunner.class);
        json("POST", CONFIG, "admin", "{\"quotaCheck\":\"on\"}");
        assertEquals("36.00", used("DS")); // welcome.txt

        attach(1001, "user1", "plan.bin", new byte[1000]);
        assertEquals("1036.00", used("DS"));
        // A 1100-byte allocation against 1036 bytes used gives a warning status. The empty value
        // that follows clears the allocation again.
        send("POST", SPACE + "DS/quota?quotaAllocated=1100", "admin", null, null);
        assertEquals("warning", new JSONObject(get(SPACE + "DS/status", "user1").body()).getString("type"));
        send("POST", SPACE + "DS/quota?quotaAllocated=", "admin", null, null);

        // The same file name adds a version, and every version counts toward usage: 1036 + 500 =
        // 1536. Removing version 1 (1000 bytes) leaves 536, and removing the attachment leaves the
        // 36 bytes of welcome.txt.
        attach(1001, "user1", "plan.bin", new byte[500]); // a new version
        assertEquals("1536.00", used("DS"));
        post("/pages/removeattachmentversion.action?pageId=1001&fileName=plan.bin&version=1");
        assertEquals("536.00", used("DS"));
        post("/pages/removeattachment.action?pageId=1001&fileName=plan.bin");
        assertEquals("36.00", used("DS"));

        attach(1003, "user1", "minutes.bin", new byte[300]);
        post("/pages/movepage.action?pageId=1003&spaceKey=TEAM");
        // Polls for up to 50 × 100 ms, about 5 seconds, before the asserts.
        for (int i = 0; i < 50 && !used("TEAM").equals("300.00"); i++) {
            Thread.sleep(100); // PageMoveTask runs off the event thread
        }
        assertEquals("300.00", used("TEAM"));
        assertEquals("36.00", used("DS"));
        assertEquals(1, new JSONObject(get(SPACE + "TEAM/quota", "admin").body()).getInt("currentVersionsCount"));

        // A new space starts at 0.00. Once it is removed, its quota answers 400 and the summary is
        // back to the 5 seeded spaces.
        post("/spaces/createspace.action?key=NEW&name=New+space");
        assertEquals("0.00", used("NEW"));
        send("POST", "/spaces/removespace.action?key=NEW", "admin", null, null);
        assertEquals(400, get(SPACE + "NEW/quota", "admin").statusCode());
        String summary = get(REST + "/quota-summary/", "admin").body();
        assertEquals(5, new JSONObject(summary).getInt("totalCount"));
        assertFalse(summary.contains("\"NEW\""));

        // disabling the plugin (the host stops) stops the page move pool with it
        Object listener = host.plugin(PLUGIN_KEY).context().getBean(host.plugin(PLUGIN_KEY).loadClass(AnnotatedListenerImpl.class.getName()));
        // Reads the listener's private field "scheduler" by name; renaming the field breaks this
        // test.
        Field pool = listener.getClass().getDeclaredField("scheduler");
        pool.setAccessible(true);
        host.stop();
        assertTrue(((ExecutorService) pool.get(listener)).isShutdown());
    }
}
