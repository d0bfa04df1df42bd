/*
 * Steps through the global quota settings, then the usage calculation, then the quota summary.
 * JUnit runs the three tests in order, and each one builds on the state the one before it leaves.
 * The first stores the settings, the second schedules and runs the calculation that completes the
 * quota setup, and the third lists usage figures that exist only after that setup.
 */
package com.cyririx.confluence.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.atlassian.scheduler.config.JobId;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;
import com.cyririx.confluence.plugins.scheduler.job.CalculateAttachmentJobRunner;

/** Global quota settings, the usage calculation and the quota summary, in the order an administrator meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuotaSummaryResourceHostTest extends HostTestBase {

    static final String CONFIG = REST + "/quota-summary/config";
    /**
     * Runs the calculation at once through the admin scheduled-jobs action.
     */
    static final String RUN_NOW = "/admin/scheduledjobs.action?jobId=" + CalculateAttachmentJobRunner.class.getName();

    /**
     * A daily start an hour ago, so the schedule's first run is tomorrow and only "run now" runs it
     * today, and an end the next day an hour before the start.
     */
    static String scheduledJob() {
        // At 14:30, for example, the start is 1:00 PM and the end is 12:00 PM. The minutes are
        // always 00.
        return "{\"scheduledJob\":{\"startTime\":" + hoursAgo(1) + ",\"endTime\":" + hoursAgo(2) + "}}";
    }

    private static String hoursAgo(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, -hours);
        // Calendar.HOUR runs from 0 to 11, so 0 becomes 12 on the 12-hour clock: midnight reads 12
        // AM and noon 12 PM.
        int hour = time.get(Calendar.HOUR) == 0 ? 12 : time.get(Calendar.HOUR);
        return "{\"hour\":\"" + hour + "\",\"minute\":\"00\",\"amPm\":\"" + (time.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM") + "\"}";
    }

    static Object config(String method, Object... args) throws Exception {
        return call(AttachmentCheckerConfig.class, method, args);
    }

    /**
     * Reads one DS-style row from the service and calls the named getter on it by reflection.
     */
    static Object spaceInfo(String spaceKey, String getter) throws Exception {
        Object row = call(SpaceInfoService.class, "getSpaceInfoBySpaceKey", spaceKey);
        return row.getClass().getMethod(getter).invoke(row);
    }

    /**
     * Asserts status 200, with the body as the failure message, before parsing.
     */
    private static JSONObject post(String body) throws Exception {
        HttpResponse<String> response = json("POST", CONFIG, "admin", body);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static JSONObject job() throws Exception {
        return new JSONObject(get(CONFIG, "admin").body()).getJSONObject("scheduledJob");
    }

    private static List<String> keys(String query) throws Exception {
        JSONArray items = new JSONObject(get(REST + "/quota-summary/?" + query, "admin").body()).getJSONArray("itemList");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            keys.add(items.getJSONObject(i).getJSONObject("item").getString("spaceKey"));
        }
        return keys;
    }

    @Test
    @Order(1)
    void globalQuotaSettingsAreValidatedAndStored() throws Exception {
        String section = "/admin/attachmentChecker/UpdateQuotaChecking.action";
        // Switching quota checking on before the usage has been calculated is refused. "no url"
        // fails the URL check, and both errors come back in one response.
        String refused = form(section, "admin", "defaultQuotaAllocated", "3", "quotaCheck", "on", "quotaCheckErrorMessage", "",
                "quotaAlertThreshold", "80", "quotaAlertMessage", "", "spaceQuotaTipsText", "", "spaceQuotaTipsUrl", "no url").body();
        assertTrue(refused.contains("until the usage of every space has been calculated"), refused);
        assertTrue(refused.contains("Enter a valid URL."), refused);
        // A threshold of "abc" is refused, and the default allocation stays 0.
        String notANumber = form(section, "admin", "defaultQuotaAllocated", "3", "quotaCheckErrorMessage", "Space full",
                "quotaAlertThreshold", "abc", "quotaAlertMessage", "Nearly full", "spaceQuotaTipsText", "", "spaceQuotaTipsUrl", "").body();
        assertTrue(notANumber.contains("Invalid field value for field \"quotaAlertThreshold\"."), notANumber);
        assertEquals(0L, config("getDefaultQuotaAllocated"));
        assertEquals(403, form(section, "user1", "defaultQuotaAllocated", "3").statusCode());

        // "1,536" MB is accepted and stored in bytes: 1536 × 1024 × 1024. The tips text is
        // trimmed. quotaCheck is left out, so it reads "off".
        String saved = form(section, "admin", "defaultQuotaAllocated", "1,536", "defaultQuotaUnit", "MB",
                "quotaCheckErrorMessage", "Space full", "quotaAlertThreshold", "80", "quotaAlertMessage", "Nearly full",
                "spaceQuotaTipsText", " Tidy up ", "spaceQuotaTipsUrl", "http://localhost/tips").body();
        assertTrue(saved.contains("The settings were saved."), saved);
        assertEquals(1536L * 1024 * 1024, config("getDefaultQuotaAllocated"));
        assertEquals(80, config("getQuotaAlertThreshold"));
        assertEquals("Tidy up", config("getSpaceQuotaTipsText"));
        assertEquals("off", config("getQuotaCheck"));

        assertEquals(403, get(CONFIG, "user1").statusCode());
        // REST shows the allocation in its unit with two decimals, "1536.00".
        JSONObject rest = new JSONObject(get(CONFIG, "admin").body());
        assertEquals("1536.00", rest.getString("quotaAllocated"));
        assertEquals("1536.00", rest.getString("personalQuotaAllocated")); // no personal default: the global one
        // The REST call is refused with 412 for the same reason: no calculation has run yet.
        HttpResponse<String> early = json("POST", CONFIG, "admin", "{\"quotaCheck\":\"on\"}");
        assertEquals(412, early.statusCode());
        assertTrue(early.body().startsWith("Quota checking cannot be switched on"));
        assertEquals(403, json("POST", CONFIG, "user1", "{\"quotaAllocated\":\"1\",\"quotaUnit\":\"KB\"}").statusCode());

        rest = post("{\"quotaAllocated\":\"1.5\",\"quotaUnit\":\"GB\"}");
        assertEquals("1.50", rest.getString("quotaAllocated"));
        assertEquals("GB", rest.getString("quotaUnit"));
        // An empty personal allocation marks the personal quota as unlimited.
        assertTrue(post("{\"personalQuotaAllocated\":\"\",\"personalQuotaUnit\":\"MB\"}").getBoolean("isPersonalQuotaUnlimited"));
        rest = post("{\"personalQuotaAllocated\":\"200\",\"personalQuotaUnit\":\"MB\"}");
        assertEquals("200.00", rest.getString("personalQuotaAllocated"));
        rest = post("{\"quotaRecalculationInterval\":\"quarterly\"}");
        assertEquals("Every three months", rest.getJSONObject("scheduledJob").getJSONObject("interval").getString("label"));

        // Sets the running flag by hand. While it is set, the last run reads "Calculation in
        // progress", and a schedule change is refused with 412, leaving the start hour empty. The
        // flag is cleared before the asserts, so a failed assert does not leave it set for the
        // later tests.
        config("setIsJobRunning", true);
        assertEquals("Calculation in progress", job().getString("lastRunStartTime"));
        HttpResponse<String> busy = json("POST", CONFIG, "admin", scheduledJob());
        config("setIsJobRunning", false);
        assertEquals(412, busy.statusCode());
        assertEquals("", config("getJobStartHour"));
    }

    @Test
    @Order(2)
    void usageIsCalculatedOnScheduleAndRecalculatedOnDemand() throws Exception {
        form("/admin/attachmentChecker/UpdateFileTypeBlocking.action", "admin",
                "filterMode", "blacklist", "extensions", "exe", "mimeTypeCheck", "on", "errorMessage", "No");
        // Two versions of plan.bin, 1000 and 500 bytes.
        attach(1001, "admin", "plan.bin", new byte[1000]);
        attach(1001, "admin", "plan.bin", new byte[500]);
        assertEquals("0 of 5 spaces calculated", job().getString("status"));
        JSONObject job = post(scheduledJob()).getJSONObject("scheduledJob");
        assertTrue(job.getBoolean("isScheduled"));
        JobId jobId = JobId.of(CalculateAttachmentJobRunner.class.getName());
        // daily from an hour ago: next due in about 23 hours
        long untilNext = host.platform().scheduler().getJobDetails(jobId).getNextRunTime().getTime() - System.currentTimeMillis();
        assertTrue(untilNext > 22 * 3600_000L && untilNext <= 24 * 3600_000L, "next run in " + untilNext + " ms");

        // The run covers all 5 spaces and completes the setup. DS holds 36 + 1000 + 500 = 1536
        // bytes in 3 versions, and quota checking can now be switched on.
        assertEquals(200, send("POST", RUN_NOW, "admin", null, null).statusCode());
        job = job();
        assertEquals("5 of 5 spaces calculated", job.getString("status"));
        assertEquals(5, job.getInt("spaceProcessedCount"));
        assertFalse(job.getBoolean("isRunning"));
        assertEquals(true, config("isQuotaSetupCompleted"));
        assertEquals(36L + 1000 + 500, spaceInfo("DS", "getStorageUsed")); // welcome.txt and both versions
        assertEquals(3L, spaceInfo("DS", "getAllVersionsCount"));
        assertEquals(0L, spaceInfo("TEAM", "getStorageUsed"));
        assertTrue(post("{\"quotaCheck\":\"on\"}").getBoolean("isQuotaCheckEnabled"));

        // quarterly: a run two months after the last one leaves the figures, four months after recounts them
        long month = 31L * 24 * 60 * 60 * 1000;
        long twoMonthsAgo = System.currentTimeMillis() - 2 * month;
        // With the last end two months ago, the quarterly job leaves the end time and status
        // alone. Moved to four months ago, the job recounts, and the new end time is later than
        // two months ago plus a month.
        config("setQuotaCalculationEndTime", twoMonthsAgo);
        runJob(CalculateAttachmentJobRunner.class);
        assertEquals(twoMonthsAgo, config("getQuotaCalculationEndTime"));
        assertEquals("5 of 5 spaces calculated", job().getString("status"));
        config("setQuotaCalculationEndTime", System.currentTimeMillis() - 4 * month);
        runJob(CalculateAttachmentJobRunner.class);
        assertEquals("5 of 5 spaces recalculated", job().getString("status"));
        assertTrue((Long) config("getQuotaCalculationEndTime") > twoMonthsAgo + month);

        // user1 gets 403. For the admin, the recalculation is queued at "0 of 5 spaces
        // recalculated", and run-now completes it.
        assertEquals(403, send("POST", REST + "/quota-summary/recalculate", "user1", null, null).statusCode());
        JSONObject pending = new JSONObject(send("POST", REST + "/quota-summary/recalculate", "admin", null, null).body());
        assertEquals("0 of 5 spaces recalculated", pending.getJSONObject("scheduledJob").getString("status"));
        assertEquals(200, send("POST", RUN_NOW, "admin", null, null).statusCode());
        assertEquals("5 of 5 spaces recalculated", job().getString("status"));
    }

    @Test
    @Order(3)
    void summaryListsSearchesAndPagesTheSpaces() throws Exception {
        String page = get("/admin/attachmentChecker/QuotaSummaryManager.action", "admin").body();
        assertTrue(page.contains("No valid licence"), page);
        assertEquals(403, get(REST + "/quota-summary/", "user1").statusCode());
        // Keys come back sorted. usage=empty leaves out DS, the only space with attachments.
        assertEquals(List.of("DS", "PRIV", "TEAM", "~user1", "~user2"), keys(""));
        assertEquals(List.of("DS"), keys("query=demo"));
        assertEquals(List.of("~user1", "~user2"), keys("spaceType=personal"));
        assertEquals(List.of("PRIV", "TEAM", "~user1", "~user2"), keys("usage=empty"));
        // An allocation on TEAM makes it the only global space with a custom allocation.
        assertEquals(200, send("POST", REST + "/space/TEAM/quota?quotaAllocated=2", "admin", null, null).statusCode());
        assertEquals(List.of("TEAM"), keys("allocation=custom&spaceType=global"));

        // spaces created after the setup are counted from the start (usage kept in step); the lists page by 50
        for (int i = 0; i <= 50; i++) {
            send("POST", "/spaces/createspace.action?key=P" + (100 + i) + "&name=Project+" + i, "admin", null, null);
        }
        JSONObject first = new JSONObject(get(REST + "/quota-summary/?query=project", "admin").body());
        assertEquals(51, first.getInt("totalCount"));
        assertEquals(50, first.getJSONArray("itemList").length());
        assertEquals(List.of("P150"), keys("query=project&startIndex=50"));

        assertEquals(403, get(REST + "/space/quota", "user1").statusCode());
        // 56 spaces in all, 5 seeded plus 51. In key order the indexes run DS 0, P100–P150 1–51,
        // PRIV 52, TEAM 53, ~user1 54, ~user2 55. Starting at 50, the entry at index 5 is
        // therefore ~user2.
        JSONObject all = new JSONObject(get(REST + "/space/quota?start=50", "admin").body());
        assertEquals(56, all.getInt("total"));
        assertEquals("~user2", all.getJSONArray("spaceQuotaList").getJSONObject(5).getString("spaceKey"));

        // a page skips spaces without usage figures and fills up from the spaces after them
        call(SpaceInfoService.class, "deleteSpaceInfo", "P101");
        call(SpaceInfoService.class, "deleteSpaceInfo", "P149");
        JSONArray quotas = new JSONObject(get(REST + "/space/quota", "admin").body()).getJSONArray("spaceQuotaList");
        assertEquals(50, quotas.length());
        assertEquals("P150", quotas.getJSONObject(49).getString("spaceKey"));
    }
}
