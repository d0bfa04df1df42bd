/*
 * Builds the service directly on in-memory ActiveObjects and a plain transaction template, with no
 * host. JUnit makes a new test instance per method, so each test starts with an empty store.
 */
package com.cyririx.confluence.plugins.ao.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.confluence.plugins.ao.entity.FileSizeGroup;
import com.cyririx.confluence.plugins.rest.FileSizeLimitBean;
import com.cyririx.confluence.plugins.rest.Result;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.PluginI18nResolver;
import standin.host.services.SimpleTransactionTemplate;

/** File size limits: what a limit must hold to be stored, and which limit a file gets. */
class FileSizeLimitServiceTest {

    private final FileSizeLimitService service = new FileSizeLimitService(new MemoryActiveObjects(), null,
            new PluginI18nResolver(getClass().getClassLoader(), List.of()), new SimpleTransactionTemplate());

    private Result<FileSizeLimitBean> add(int groupId, String extension, String size, String unit, String mimeType) {
        // A new limit carries id 0; the group id picks the group and the MIME type is passed
        // beside the bean.
        return service.addFileSizeLimit(groupId, new FileSizeLimitBean(0, extension, size, unit), mimeType);
    }

    @Test
    void invalidLimitsAreRejectedFieldByFieldAndNotStored() {
        Result<FileSizeLimitBean> result = add(1, "", "1.5", "GB", "application/pdf");
        assertFalse(result.isValid());
        // Each of the three bad values gets its own error key, all in one answer, in this order.
        assertEquals(List.of("extension", "sizeLimit", "sizeUnit"), List.copyOf(result.getErrors().keySet()));
        assertNull(service.getFileSizeLimit(1, "application/pdf"));

        assertTrue(add(1, "pdf", "10", "MB", "application/pdf").isValid());
        // Duplicates are found by MIME type within a group: a different extension with an already
        // used MIME type is refused, and the error is keyed on extension.
        Result<FileSizeLimitBean> duplicate = add(1, "pdf2", "5", "KB", "application/pdf");
        assertFalse(duplicate.isValid());
        assertTrue(duplicate.getErrors().containsKey("extension"));
        // the same mime type in another group is no duplicate
        assertTrue(add(2, "pdf", "5", "KB", "application/pdf").isValid());
    }

    @Test
    void typesWithoutARowOfTheirOwnGetTheGroupsOthersRow() {
        // The "Others" row has no MIME type. It answers for image/png, which has no row, and for a
        // null type; its size "20" is read back as the number 20.
        add(1, "Others", "20", "MB", null);
        add(1, "pdf", "2", "MB", "application/pdf");

        assertEquals("Others", service.getFileSizeLimit(1, "image/png").getExtension());
        assertEquals(20, service.getFileSizeLimit(1, null).getSizeLimit());
    }

    @Test
    void updateKeepsUnsetFieldsAndDeleteRemovesTheRow() {
        int id = add(1, "pdf", "2", "MB", "application/pdf").getResult().getId();
        // The change sets only id, size and unit; the extension and MIME type stay as stored.
        FileSizeLimitBean change = new FileSizeLimitBean();
        change.setId(id);
        change.setSizeLimit("300");
        change.setSizeUnit("KB");
        assertTrue(service.updateFileSizeLimit(1, change, null).isValid());
        assertEquals(300, service.getFileSizeLimit(1, "application/pdf").getSizeLimit());
        assertEquals("KB", service.getFileSizeLimit(1, "application/pdf").getSizeUnit());

        // After deletion the lookup gives null, since this group has no Others row to fall back
        // on.
        service.deleteFileSizeLimit(1, id);
        assertNull(service.getFileSizeLimit(1, "application/pdf"));
    }

    @Test
    void groupsAreSeededOnceInIdOrder() {
        // Groups are seeded on the first call; the second call finds the same two and adds none.
        List<FileSizeGroup> groups = service.getFileSizeGroups();
        assertEquals(List.of("confluence-administrators", "confluence-users"), groups.stream().map(FileSizeGroup::getGroup).toList());
        assertEquals(2, service.getFileSizeGroups().size());
    }
}
