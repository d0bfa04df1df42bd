/*
 * Tests the upload checks of AttachmentCheckerConfig without an HTTP host. The config sits on a
 * MapCacheManager and plugin settings, a FileSizeLimitService over MemoryActiveObjects, and the
 * group manager of a ContentServices with its default content. Most tests save filter settings
 * through rules and then run the two-step check that typeAllowed performs: first by extension,
 * then by MIME type from name and bytes. The size test instead saves per-group limits and asks
 * which one decides for a given user.
 */
package com.cyririx.confluence.plugins.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.user.GroupManager;
import com.cyririx.confluence.plugins.ao.service.FileSizeLimitService;
import com.cyririx.confluence.plugins.rest.FileSizeLimitBean;
import com.cyririx.confluence.plugins.utils.FileTypeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.PluginI18nResolver;
import standin.host.content.ContentServices;
import standin.host.services.MapCacheManager;
import standin.host.services.MemoryPluginSettingsFactory;
import standin.host.services.SimpleEventPublisher;
import standin.host.services.SimpleTransactionTemplate;

/** The rules uploads are judged by: file type (extension and real bytes) and the size limit that applies. */
class AttachmentCheckerConfigTest {

    private final ContentServices content;
    private final FileSizeLimitService limits = new FileSizeLimitService(new MemoryActiveObjects(), null,
            new PluginI18nResolver(getClass().getClassLoader(), List.of()), new SimpleTransactionTemplate());
    private final AttachmentCheckerConfig config;

    AttachmentCheckerConfigTest() throws IOException {
        content = new ContentServices(Files.createTempDirectory("acc-config"), null, new SimpleEventPublisher());
        // The content services are built first because the config takes their group manager.
        config = new AttachmentCheckerConfig(new MapCacheManager(), limits, (GroupManager) content.beans().get("groupManager"),
                null, new MemoryPluginSettingsFactory(), null, null, null);
    }

    /**
     * Saves the mode and the comma-separated extension list, with the third filter switch on and
     * the message "Blocked". It then sets the two named allowance switches and leaves the last
     * three off. Each call replaces the earlier rules, which is how one test can switch between
     * allow and block lists.
     */
    private void rules(String mode, String extensions, String allowWithoutExtension, String allowProtected) {
        config.saveFilterSettings(mode, extensions, "on", "Blocked");
        config.saveFileAllowanceSettings(allowWithoutExtension, allowProtected, "off", "off", "off");
    }

    /**
     * A file passes only if both checks pass. Each reader gets its own stream over the same bytes,
     * so the MIME check starts at the first byte however much detectMimeType read.
     */
    private boolean typeAllowed(String fileName, byte[] data) {
        String extension = FileTypeHelper.getFileExtension(fileName);
        String mimeType = FileTypeHelper.detectMimeType(fileName, new ByteArrayInputStream(data));
        return config.isExtensionValid(extension, false)
                && config.isMimeTypeValid(extension, mimeType, new ByteArrayInputStream(data), false);
    }

    /**
     * TEXT is 12 bytes of plain text, and PDF starts with a PDF header line.
     */
    private static final byte[] TEXT = "plain words\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] EXE = {'M', 'Z', (byte) 0x90, 0, 3, 0, 0, 0, 4, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0, 0};

    @Test
    void allowListAdmitsOnlyItsTypesAndBlockListAllButItsTypes() {
        // In the allow list, pdf passes by both name and bytes, while txt is refused.
        rules("whitelist", "jpg, pdf", "off", "off");
        assertTrue(typeAllowed("report.pdf", PDF));
        assertTrue(config.isExtensionValid(".jpeg", false)); // same MIME type as a listed one
        assertFalse(typeAllowed("notes.txt", TEXT));

        // In the block list, txt passes and exe is refused.
        rules("blacklist", "exe", "off", "off");
        assertTrue(typeAllowed("notes.txt", TEXT));
        assertFalse(typeAllowed("setup.exe", EXE));
        assertFalse(config.isExtensionValid(".dll", false)); // same MIME type as a listed one
    }

    @Test
    void filesWithoutExtensionPassTheExtensionCheckOnlyByTheirSwitch() {
        rules("blacklist", "exe", "off", "off");
        // With the no-extension switch off, a name without a dot fails even though exe is the only
        // blocked type.
        assertFalse(typeAllowed("README", TEXT));
        rules("blacklist", "exe", "on", "off");
        assertTrue(typeAllowed("README", TEXT));
        // in an allow list the switch admits the name, but the bytes are still judged
        rules("whitelist", "jpg", "on", "off");
        assertTrue(config.isExtensionValid(null, false));
        // The extension check passes, but the MIME check refuses plain text because only jpg is
        // allowed.
        assertFalse(typeAllowed("README", TEXT));
    }

    @Test
    void theBytesDecideWhenTheNameLies() throws Exception {
        rules("blacklist", "exe", "off", "off");
        // The bytes in EXE, named .txt, are still refused by the exe block, and PDF bytes named
        // .txt fail an allow list of txt.
        assertFalse(typeAllowed("setup.txt", EXE));
        rules("whitelist", "txt", "off", "off");
        assertFalse(typeAllowed("photo.txt", PDF));

        // Builds an agile-encrypted POI container holding TEXT with the password "secret", which
        // is then offered under a .docx name.
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword("secret");
            try (OutputStream out = encryptor.getDataStream(fs)) {
                out.write(TEXT);
            }
            fs.writeFilesystem(encrypted);
        }
        // With the protected-file switch off this file is refused even though only exe is blocked.
        // With the switch on it is admitted.
        rules("blacklist", "exe", "off", "off");
        assertFalse(typeAllowed("secret.docx", encrypted.toByteArray()));
        rules("blacklist", "exe", "off", "on");
        assertTrue(typeAllowed("secret.docx", encrypted.toByteArray()));
    }

    @Test
    void sizeLimitComesFromTheFirstGroupOfTheUserThenAllUsersThenAnonymous() {
        limits.getFileSizeGroups(); // seeds 1 = confluence-administrators, 2 = confluence-users
        // Group 2 gets 1 KB for text/plain only. Group 0 is treated as all users with 1 MB for
        // other types, and -1 as anonymous with 10 KB.
        limits.addFileSizeLimit(2, new FileSizeLimitBean(0, ".txt", "1", "KB"), "text/plain");
        limits.addFileSizeLimit(0, new FileSizeLimitBean(0, "Others", "1", "MB"), null);
        limits.addFileSizeLimit(-1, new FileSizeLimitBean(0, "Others", "10", "KB"), null);

        // user1 is in confluence-users only, whose one row is for text: other types fall to the all-users 1 MB
        assertTrue(config.isFileSizeExceeded("application/pdf", 1024 * 1024 + 1, content.getUser("user1")));
        // admin's first group (confluence-administrators) has no row: the all-users limit applies
        assertFalse(config.isFileSizeExceeded("text/plain", 1025, content.getUser("admin")));
        // 1024 * 1024 + 1 = 1048577 bytes is one over admin's all-users limit of 1 MB.
        assertTrue(config.isFileSizeExceeded("text/plain", 1024 * 1024 + 1, content.getUser("admin")));
        // A null user falls to the anonymous row: 10 * 1024 + 1 = 10241 bytes is one over 10 KB.
        assertTrue(config.isFileSizeExceeded("text/plain", 10 * 1024 + 1, null));
    }
}
