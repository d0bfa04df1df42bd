package com.cyririx.confluence.plugins.scheduler.job;

import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.BROKEN;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.CLAMSCAN;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.OPTIONS;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.configure;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;

/** The scan queue shared out among two cluster nodes; the host is node-1, node-2 only a name. */
@HostTestBase.ClusterNodes({"node-1", "node-2"})
class AttachmentAssignmentClusterHostTest extends HostTestBase {

    @BeforeAll
    static void allowTextFilesAndLeaveAssignmentAndScanToTheTest() throws Exception {
        VirusScanningHostTest.allowTextFilesAndLeaveTheScanToTheTests();
        host.platform().scheduler().scheduleJob(AttachmentAssignmentJobRunner.jobId, JobConfig.forJobRunnerKey(AttachmentAssignmentJobRunner.jobRunnerKey)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withSchedule(Schedule.forInterval(60_000, new Date(System.currentTimeMillis() + 86_400_000))));
    }

    static void queueAndAssign(String prefix, int count) throws Exception {
        Map<String, Map.Entry<String, byte[]>> files = new HashMap<>();
        for (int i = 0; i < count; i++) {
            files.put("file_" + i, Map.entry(prefix + i + ".txt", ("file " + i).getBytes()));
        }
        upload("/pages/doattachfile.action?pageId=2001", "user1", files, Map.of());
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
    }

    static List<Object> queuedOnNodes() throws Exception {
        return List.of(call(AttachmentToScanService.class, "getAttachmentToScanCountForNode", "node-1"),
                call(AttachmentToScanService.class, "getAttachmentToScanCountForNode", "node-2"));
    }

    static List<String> status() throws Exception {
        JSONArray nodes = new JSONArray(get(REST + "/scanning-status/", "admin").body());
        return IntStream.range(0, nodes.length()).mapToObj(nodes::getJSONObject)
                .map(node -> node.getString("nodeId") + " paused " + node.getBoolean("isPaused") + ", errors " + node.getInt("errorCount"))
                .toList();
    }

    @Test
    void queueIsSharedByBucketsScannedPerNodeAndAPausedNodesShareHandedOn() throws Exception {
        configure(CLAMSCAN, OPTIONS);
        queueAndAssign("shared", 12);
        assertEquals(List.of(10, 2), queuedOnNodes()); // node-1's bucket of 10 first, the rest to node-2
        scan();
        assertEquals(List.of(0, 2), queuedOnNodes());
        assertEquals(List.of("node-1 paused false, errors 0", "node-2 paused false, errors 0"), status());

        configure(CLAMSCAN, BROKEN);
        queueAndAssign("broken", 7);
        assertEquals(List.of(7, 2), queuedOnNodes());
        // five errors pause node-1; the scan's second look at the queue takes one more before it stops
        scan();
        assertEquals(List.of(1, 2), queuedOnNodes());
        assertEquals(List.of("node-1 paused true, errors 6", "node-2 paused false, errors 0"), status());
        assertEquals(6, new JSONArray(get(REST + "/report/virus-scan/error?nodeId=node-1", "admin").body()).length());
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
        assertEquals(List.of(0, 3), queuedOnNodes());
    }
}
