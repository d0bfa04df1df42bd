/*
 * Runs the scan queue's sharing across two cluster nodes: the host itself is node-1 and node-2
 * exists only as a name, so only node-1 ever scans. An upload fills the queue, the assignment job
 * deals it out in buckets, a failing scanner pauses node-1, and a second assignment run hands
 * node-1's remaining share to node-2. Per-node queue counts are read straight from the service.
 */
package com.cyririx.confluence.plugins.scheduler.job;

import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.BROKEN;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.CLAMSCAN;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.configure;
import static com.cyririx.confluence.plugins.scheduler.job.VirusScanningHostTest.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.cyririx.confluence.plugins.HostTestBase;
import com.cyririx.confluence.plugins.ao.service.AssignedNodeService;
import com.cyririx.confluence.plugins.ao.service.AttachmentToScanService;

/** The scan queue shared out among two cluster nodes; the host is node-1, node-2 only a name. */
@HostTestBase.ClusterNodes({"node-1", "node-2"})
class AttachmentAssignmentClusterHostTest extends HostTestBase {

    // On top of the scanning setup, the assignment job is scheduled once per cluster with its
    // first run a day away, so only the test's own runs assign anything.
    @BeforeAll
    static void allowTextFilesAndLeaveAssignmentAndScanToTheTest() throws Exception {
        VirusScanningHostTest.allowTextFilesAndLeaveTheScanToTheTests();
        host.platform().scheduler().scheduleJob(AttachmentAssignmentJobRunner.jobId, JobConfig.forJobRunnerKey(AttachmentAssignmentJobRunner.jobRunnerKey)
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withSchedule(Schedule.forInterval(60_000, new Date(System.currentTimeMillis() + 86_400_000))));
    }

    // Queue counts in the order node-1, node-2.
    static List<Object> queuedOnNodes() throws Exception {
        return List.of(call(AttachmentToScanService.class, "getAttachmentToScanCountForNode", "node-1"),
                call(AttachmentToScanService.class, "getAttachmentToScanCountForNode", "node-2"));
    }

    @Test
    void queueIsSharedByBucketsScannedPerNodeAndAPausedNodesShareHandedOn() throws Exception {
        // With the BROKEN options every scan fails with an error.
        configure(CLAMSCAN, BROKEN);
        Map<String, Map.Entry<String, byte[]>> files = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            files.put("file_" + i, Map.entry("shared" + i + ".txt", ("file " + i).getBytes()));
        }
        upload("/pages/doattachfile.action?pageId=2001", "user1", files, Map.of());
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
        assertEquals(List.of(10, 2), queuedOnNodes()); // node-1's bucket of 10 first, the rest to node-2
        // node-1 scans only its own; five errors pause it, and the scan's second look at the queue takes one more
        scan();
        // Of node-1's 10, six were taken and failed, leaving 4; node-2's 2 were never touched.
        assertEquals(List.of(4, 2), queuedOnNodes());
        // node-1 shows as paused with 6 errors, node-2 as running with none.
        JSONArray status = new JSONArray(get(REST + "/scanning-status/", "admin").body());
        assertEquals(List.of("node-1", true, 6, "node-2", false, 0), IntStream.range(0, 2).mapToObj(status::getJSONObject)
                .flatMap(node -> Stream.of(node.get("nodeId"), node.get("isPaused"), node.get("errorCount"))).toList());
        assertEquals(6, new JSONArray(get(REST + "/report/virus-scan/error?nodeId=node-1", "admin").body()).length());
        // The second assignment run moves the paused node-1's 4 to node-2, which then holds 2 + 4
        // = 6.
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
        assertEquals(List.of(0, 6), queuedOnNodes());

        // buckets of 80 and a queue of 150, read in batches of 100: no node gets more than its bucket
        assertEquals(204, send("POST", REST + "/scanning-status/clear?nodeId=node-1", "admin", null, null).statusCode());
        // Empties the queue; the three rounds of adjusting for empty queues then grow the buckets
        // to the 80 the comment above names.
        call(AttachmentToScanService.class, "deleteAll");
        for (int i = 0; i < 3; i++) {
            call(AssignedNodeService.class, "adjustForEmptyQueues", call(AssignedNodeService.class, "getAllAssignedNodes"));
        }
        // 150 queued items, ids 1 to 150, all on page 2001.
        for (long id = 1; id <= 150; id++) {
            call(AttachmentToScanService.class, "addAttachmentToScan", id, 1, new Date(), 2001L);
        }
        assertEquals(RunOutcome.SUCCESS, runJob(AttachmentAssignmentJobRunner.class).getRunOutcome());
        // Of 150, node-1 gets its bucket of 80 and node-2 the remaining 70, though the first batch
        // of 100 could have given node-1 more.
        assertEquals(List.of(80, 70), queuedOnNodes());
    }
}
