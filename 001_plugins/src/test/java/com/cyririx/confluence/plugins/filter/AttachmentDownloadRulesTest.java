/*
 * Drives the plugin's download filter directly, with proxy request and response objects and the
 * signed-in user set on the thread, and reads the result back as a string per download. Before
 * each case, restrict rewrites space DS's filter mode and permission rows through the plugin
 * services. The log tests change the site and space log modes and compare DS's log row count
 * before and after each download. All cases share DS's rows and the site config, so each step sets
 * the state it needs before it downloads.
 */
package com.cyririx.confluence.plugins.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.AttachmentLogsService;
import com.cyririx.confluence.plugins.ao.service.SpaceFilterModeService;
import com.cyririx.confluence.plugins.ao.service.SpacePermissionService;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;

/** The download filter's rules: allow list against deny list by user and by group; the log modes. */
class AttachmentDownloadRulesTest extends HostTestBase {

    /**
     * Both proxies are defined in the test's own class loader, which can see the jakarta servlet
     * interfaces they implement.
     */
    private static final ClassLoader LOADER = AttachmentDownloadRulesTest.class.getClassLoader();

    /**
     * Clears the thread-local user after each test, so a later test does not run as whoever
     * downloaded last.
     */
    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    /** Downloads DS's welcome.txt through the filter as the user; answers "denied", "passed" or "passed+logged". */
    private static String download(String userName) throws Exception {
        // A fresh filter is created from the plugin for every download, so no filter instance is
        // carried from one case to the next.
        Filter filter = (Filter) host.plugin(PLUGIN_KEY).create(AttachmentDownloadFilter.class.getName());
        ConfluenceUser user = userName == null ? null : host.content().getUser(userName);
        AuthenticatedUserThreadLocal.set(user);
        // The request answers only these two getters and getParameter; every other call returns
        // null. getParameter returns "true" for "download" and null for any other name.
        Map<String, String> answers = Map.of("getRequestURI", "/confluence/download/attachments/1001/welcome.txt",
                "getContextPath", "/confluence");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(LOADER,
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getParameter") ? (args[0].equals("download") ? "true" : null)
                                : answers.get(method.getName()));
        // The outcome stays "denied" unless the filter hands the request on to the chain. The
        // response proxy returns null for every call, so nothing the filter writes to it is
        // checked.
        AtomicReference<String> outcome = new AtomicReference<>("denied");
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(LOADER,
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> null);
        // "+logged" means DS gained at least one log row during this download, so the result tells
        // nothing about rows that other spaces gain.
        int before = logCount();
        filter.doFilter(request, response, (req, res) -> outcome.set("passed"));
        return outcome.get() + (logCount() > before ? "+logged" : "");
    }

    private static int logCount() throws Exception {
        return ((List<?>) call(AttachmentLogsService.class, "getAttachmentLogs", "DS")).size();
    }

    /**
     * Removes every DS permission row first, so each case starts from only the user or group
     * given. A user row stores the user's key string, not the name; a group row stores the group
     * name.
     */
    private static void restrict(String mode, String user, String group) throws Exception {
        call(SpacePermissionService.class, "removePermissions", "DS");
        call(SpaceFilterModeService.class, "saveFilterMode", "DS", mode, "");
        if (user != null) {
            call(SpacePermissionService.class, "addPermission", "DS", host.content().getUser(user).getKey().getStringValue(), "user");
        }
        if (group != null) {
            call(SpacePermissionService.class, "addPermission", "DS", group, "group");
        }
    }

    @Test
    void denyListDeniesTheListedAndAllowListDeniesTheOthersByUserAndByGroup() throws Exception {
        // Deny list with user2: user2 is denied and user1 passes; a group row denies its members
        // the same way.
        restrict("denylist", "user2", null);
        assertEquals(List.of("denied", "passed"), List.of(download("user2"), download("user1")));
        restrict("denylist", null, "confluence-administrators");
        assertEquals(List.of("denied", "passed"), List.of(download("admin"), download("user1")));
        restrict("allowlist", "user2", null);
        assertEquals(List.of("passed", "denied"), List.of(download("user2"), download("user1")));
        // Allow list with the administrators group: admin passes, and both user1 and the anonymous
        // download (null user) are denied.
        restrict("allowlist", null, "confluence-administrators");
        assertEquals(List.of("passed", "denied", "denied"), List.of(download("admin"), download("user1"), download(null)));
        // A deny list with no rows lets everyone through, anonymous included.
        restrict("denylist", null, null);
        assertEquals(List.of("passed", "passed"), List.of(download("user1"), download(null)));
    }

    @Test
    void downloadsAreLoggedPerSiteAndSpaceLogModesAndLogGroup() throws Exception {
        restrict("denylist", null, null);
        // Maps each site log mode to the outcomes for the space modes default, on and off, in that
        // order. Under "on", the space default logs and the space off does not. Under "off", only
        // the space on logs. Each pass sets both modes again, so the map's order of iteration does
        // not matter.
        Map<String, List<String>> expected = Map.of(
                "disabled", List.of("passed", "passed", "passed"),
                "on", List.of("passed+logged", "passed+logged", "passed"),
                "off", List.of("passed", "passed+logged", "passed"));
        for (Map.Entry<String, List<String>> site : expected.entrySet()) {
            call(AttachmentCheckerConfig.class, "setAttachmentLog", site.getKey());
            List<String> outcomes = new ArrayList<>();
            for (String space : List.of("default", "on", "off")) {
                call(SpaceFilterModeService.class, "updateAttachmentLogMode", "DS", space);
                outcomes.add(download("user1"));
            }
            assertEquals(site.getValue(), outcomes, "site log mode " + site.getKey());
        }

        // with a log group, only its members' downloads are logged; anonymous ones never are
        call(AttachmentCheckerConfig.class, "setAttachmentLog", "on");
        // Both modes are on here, so only the log group decides which downloads are logged.
        call(SpaceFilterModeService.class, "updateAttachmentLogMode", "DS", "on");
        call(AttachmentCheckerConfig.class, "setAttachmentLogGroup", "confluence-administrators");
        assertEquals(List.of("passed+logged", "passed", "passed"), List.of(download("admin"), download("user1"), download(null)));
    }
}
