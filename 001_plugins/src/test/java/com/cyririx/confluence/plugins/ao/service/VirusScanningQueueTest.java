/*
 * Exercises the scan queue, node assignment and scan error services. All three are built over one
 * MemoryActiveObjects store and transaction template, so rows written by one service are read by
 * the others. The queue test puts 150 entries in the queue and follows them from the shared queue
 * into per-node queues. The error test feeds errors with chosen dates to registerScanError and
 * checks when it first returns true. The bucket test steps a node's bucket size up and down.
 */
package com.cyririx.confluence.plugins.ao.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.ao.entity.AssignedNode;
import com.cyririx.confluence.plugins.ao.entity.AttachmentToScan;
import com.cyririx.confluence.plugins.rest.beans.VirusScanErrorBean;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.services.SimpleTransactionTemplate;

/** The scanning queue, its assignment to nodes, and the errors that pause a node. */
class VirusScanningQueueTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own empty
     * store shared by the three services below.
     */
    private final MemoryActiveObjects ao = new MemoryActiveObjects();

    private final SimpleTransactionTemplate tx = new SimpleTransactionTemplate();

    private final AttachmentToScanService queue = new AttachmentToScanService(ao, tx);

    private final AssignedNodeService nodes = new AssignedNodeService(ao, tx);

    private final VirusScanErrorService errors = new VirusScanErrorService(ao, tx);

    /**
     * Adds a queue entry for attachment 7 and records a scan error against it, with the given node
     * id and execution date. It returns the error's id, which is what registerScanError takes.
     */
    private Integer error(String nodeId, Date execDate) {
        AttachmentToScan scanned = queue.addAttachmentToScan(7, 1, new Date(0), 70);
        return errors.addVirusScanError("eicar.txt", 68, null, scanned, new VirusScanErrorBean(nodeId, 1, true, "FOUND"), execDate);
    }

    @Test
    void entriesLeaveTheSharedQueueOnceAssignedAndCanBeReassigned() {
        for (int i = 1; i <= 150; i++) {
            queue.addAttachmentToScan(i, 1, new Date(), 99);
        }
        // Only the first 100 of the 150 entries come back, in insertion order starting at id 1.
        List<AttachmentToScan> batch = queue.getAttachmentsToAssign();
        assertEquals(100, batch.size());
        assertEquals(1, batch.get(0).getAttachmentId());
        // Ids 1 to 30 go to n1 and ids 31 to 40 to n2, leaving 41 to 150 unassigned.
        batch.subList(0, 30).forEach(a -> queue.assignToNode(a, "n1"));
        batch.subList(30, 40).forEach(a -> queue.assignToNode(a, "n2"));

        assertEquals(30, queue.getAttachmentToScanCountForNode("n1"));
        // The shared queue lists only unassigned entries, so its head is id 41.
        assertEquals(41, queue.getAttachmentToScan()[0].getAttachmentId());
        assertEquals(30, queue.getAttachmentToScanForNode("n1").length);
        // Reassignment candidates are the entries held by the listed nodes. That is 30 + 10 = 40
        // for n1 and n2, and only n2's 10 when the other name holds nothing.
        assertEquals(40, queue.getAttachmentsToReassign(List.of("n1", "n2")).size());
        assertEquals(10, queue.getAttachmentsToReassign(List.of("n2", "gone")).size());

        queue.deleteAttachmentToScan(queue.getAttachmentToScanForNode("n2")[0]);
        assertEquals(9, queue.getAttachmentToScanCountForNode("n2"));
        assertEquals(149, queue.getAttachmentToScanCount());
        // Arguments (2, 2) return ids 3 and 4, both held by n1, so this listing ignores assignment
        // and follows id order.
        assertEquals(List.of(3L, 4L), queue.getAttachmentsToScan(2, 2).stream().map(AttachmentToScan::getAttachmentId).toList());
        queue.deleteAll();
        assertEquals(0, queue.getAttachmentToScanCount());
    }

    @Test
    void onlyErrorsOfTheLastThirtyMinutesCountAndANodeIsPausedOnce() {
        Date now = new Date();
        // At 31 minutes old, this error lies just outside the thirty-minute window, so it adds
        // nothing toward the pause.
        Integer old = error(null, new Date(now.getTime() - 31 * 60 * 1000L));
        assertFalse(nodes.registerScanError(null, old));
        for (int i = 0; i < 4; i++) {
            // Four recent errors stay below the point where registration reports a pause.
            assertFalse(nodes.registerScanError(null, error(null, now)));
        }
        // A null error id returns false and is not counted, because the next recent error is the
        // fifth counted one and returns true.
        assertFalse(nodes.registerScanError(null, null));
        assertTrue(nodes.registerScanError(null, error(null, now)));
        // The sixth recent error returns false because the pause has already been reported;
        // clearErrors then removes the recorded errors.
        assertFalse(nodes.registerScanError(null, error(null, now)));
        assertTrue(nodes.hasAssignedNodeErrors());
        nodes.clearErrors(null);
        assertFalse(nodes.hasAssignedNodeErrors());
    }

    @Test
    void bucketsGrowWhenQueuesEmptyAndShrinkWhenBusy() {
        // getAssignedNode creates the node on first request and returns the same row on later
        // requests, with a starting bucket size of 10.
        AssignedNode node = nodes.getAssignedNode("n1");
        assertNotNull(node);
        assertEquals(node.getID(), nodes.getAssignedNode("n1").getID());
        assertEquals(10, node.getBucketSize());

        // Each pass with empty queues doubles the bucket, 10 to 20 to 40. Each busy pass halves
        // it, 40 to 20 to 10, and a third busy pass leaves it at 10.
        nodes.adjustForEmptyQueues(nodes.getAllAssignedNodes());
        nodes.adjustForEmptyQueues(nodes.getAllAssignedNodes());
        assertEquals(40, nodes.getAssignedNode("n1").getBucketSize());
        nodes.adjustForBusyQueues(nodes.getAllAssignedNodes());
        assertEquals(20, nodes.getAssignedNode("n1").getBucketSize());
        nodes.adjustForBusyQueues(nodes.getAllAssignedNodes());
        nodes.adjustForBusyQueues(nodes.getAllAssignedNodes());
        assertEquals(10, nodes.getAssignedNode("n1").getBucketSize());

        nodes.updateLastQueueCount(node.getID(), 7);
        assertEquals(7, nodes.getAssignedNode("n1").getLastQueueCount());
    }
}
