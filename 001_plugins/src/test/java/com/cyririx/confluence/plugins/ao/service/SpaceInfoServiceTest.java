/*
 * Checks how SpaceInfoService counts attachment storage per space. The seed has two spaces, A and
 * B, and space A has two pages with one attachment each. setUp writes the seed into a temporary
 * home and builds ContentServices from it. It then gives that content's attachment, page and space
 * managers to the service, backed by a fresh MemoryActiveObjects store, so each test starts with
 * no space rows. The tests change content through the store directly and check what the service
 * reports after it is asked to recount or clean up.
 */
package com.cyririx.confluence.plugins.ao.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ao.MemoryActiveObjects;
import standin.host.content.ContentServices;
import standin.host.services.SimpleEventPublisher;
import standin.host.services.SimpleTransactionTemplate;

/** Space usage: what the quota calculation counts per space, and the states it moves through. */
class SpaceInfoServiceTest {

    /**
     * JUnit fills this non-static field with a new directory for each test method, so the seed
     * file never carries over between tests.
     */
    @TempDir
    Path home;

    private ContentServices content;

    private SpaceInfoService service;

    @BeforeEach
    void setUp() throws Exception {
        // The two attachment bodies are 3 and 5 bytes, so a full count of space A gives 8; space B
        // has no pages.
        Path seed = Files.writeString(home.resolve("seed.json"), """
                {"users": [{"name": "admin", "password": "admin"}],
                 "spaces": [{"key": "A", "name": "Space A"}, {"key": "B", "name": "Space B"}],
                 "pages": [{"id": 1, "space": "A", "title": "One",
                            "attachments": [{"fileName": "a.txt", "creator": "admin", "content": "abc"}]},
                           {"id": 2, "space": "A", "title": "Two",
                            "attachments": [{"fileName": "b.txt", "creator": "admin", "content": "12345"}]}]}
                """);
        content = new ContentServices(home, seed, new SimpleEventPublisher());
        Map<String, Object> beans = content.beans();
        service = new SpaceInfoService(new MemoryActiveObjects(), (AttachmentManager) beans.get("attachmentManager"),
                (PageManager) beans.get("pageManager"), (SpaceManager) beans.get("spaceManager"),
                new SimpleTransactionTemplate());
    }

    /**
     * Saves a new version of an attachment on page 1, passing the current attachment as the
     * previous one. Only page 1 is searched, so asking for b.txt, which sits on page 2, ends in
     * NoSuchElementException from orElseThrow.
     */
    private void addVersion(String fileName, String data) throws Exception {
        Attachment previous = content.getPage(1).getAttachments().stream()
                .filter(a -> a.getFileName().equals(fileName)).findFirst().orElseThrow();
        content.store().saveAttachment(new Attachment(), previous, new ByteArrayInputStream(data.getBytes()));
    }

    @Test
    void recalculationKeepsValuesUntilEachSpaceIsCountedAgain() throws Exception {
        // Counting every space first gives A its 8 bytes before the recalculation pass begins.
        for (var space : service.getSpaceList()) {
            service.calculateAttachments(space);
        }
        service.setSpaceQuota("A", 1024);
        // Marking all spaces pending drops the calculated count to 0 but keeps the last stored
        // usage, which is why A still reads 8 here.
        service.markAllPendingRecalculation();
        assertEquals(0, service.getSpaceInfoCalculatedCount());
        assertEquals(2, service.getSpaceInfoPendingRecalculationCount());
        assertEquals(8, service.getSpaceInfoBySpaceKey("A").getStorageUsed());

        // A 7-byte second version of a.txt makes the recount 3 + 7 + 5 = 15, so every version
        // counts. The quota of 1024, set before the pass, survives the recount.
        addVersion("a.txt", "abcdefg");
        service.calculateAttachments(content.store().getSpace("A"));
        assertEquals(1, service.getSpaceInfoRecalculatedCount());
        assertEquals(15, service.getSpaceInfoBySpaceKey("A").getStorageUsed());
        assertEquals(1024, service.getSpaceInfoBySpaceKey("A").getStorageAllocated());
        // a counted space is not counted again in the same pass
        addVersion("a.txt", "x");
        service.calculateAttachments(content.store().getSpace("A"));
        assertEquals(15, service.getSpaceInfoBySpaceKey("A").getStorageUsed());
        // The version count is not held back by the pass: a.txt now has three versions and b.txt
        // one, giving 4.
        service.updateAttachmentsCount("A");
        assertEquals(4, service.getSpaceInfoBySpaceKey("A").getAllVersionsCount());
    }

    @Test
    void rowsOfSpacesRemovedUnnoticedAreDroppedAsOrphans() {
        service.refreshSpaceInfo();
        // Removing B through the store goes around the service, so B's row stays and the count is
        // still 2 until deleteOrphanedSpaceInfo runs.
        content.store().removeSpace(content.store().getSpace("B"));
        assertEquals(2, service.getSpaceInfoCount());
        service.deleteOrphanedSpaceInfo();
        assertNull(service.getSpaceInfoBySpaceKey("B"));
        assertEquals(1, service.getSpaceInfoCount());
    }
}
