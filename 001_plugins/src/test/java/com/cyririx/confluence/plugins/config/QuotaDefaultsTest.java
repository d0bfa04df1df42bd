/*
 * Checks how AttachmentCheckerConfig picks the quota an upload is tested against, using
 * SpaceInfoService for each space's usage and own quota. Both are built on the default content of
 * ContentServices in a new temporary directory. The quota test follows one order of saves: global
 * default, personal default, unlimited personal, a space's own quota, then unlimited global. The
 * interval test saves each interval name and reads back the months.
 */
package com.cyririx.confluence.plugins.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.cyririx.confluence.plugins.ao.service.SpaceInfoService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ao.MemoryActiveObjects;
import standin.host.content.ContentServices;
import standin.host.services.MapCacheManager;
import standin.host.services.MemoryPluginSettingsFactory;
import standin.host.services.SimpleEventPublisher;
import standin.host.services.SimpleTransactionTemplate;

/** Which quota a space gets (its own, the personal default or the global one) and the recalculation interval. */
class QuotaDefaultsTest {

    private final SpaceManager spaceManager;
    private final SpaceInfoService spaces;
    private final AttachmentCheckerConfig config;

    QuotaDefaultsTest() throws IOException {
        Map<String, Object> beans = new ContentServices(Files.createTempDirectory("acc-quota"), null, new SimpleEventPublisher()).beans();
        spaceManager = (SpaceManager) beans.get("spaceManager");
        spaces = new SpaceInfoService(new MemoryActiveObjects(), (AttachmentManager) beans.get("attachmentManager"),
                (PageManager) beans.get("pageManager"), spaceManager, new SimpleTransactionTemplate());
        config = new AttachmentCheckerConfig(new MapCacheManager(), null, null, null, new MemoryPluginSettingsFactory(),
                null, spaces, null);
    }

    /**
     * Reads the "isSufficient" entry, "true" or "false", from the map checkSpaceQuota returns for
     * adding size to the space.
     */
    private String fits(String spaceKey, long size) {
        return config.checkSpaceQuota(spaceManager.getSpace(spaceKey), size).get("isSufficient");
    }

    @Test
    void personalSpacesFallBackToTheGlobalDefaultUntilTheyHaveTheirOwn() {
        Space ds = spaceManager.getSpace("DS");
        Space home = spaceManager.getSpace("~user1");
        // Counting both spaces first stores their usage, which checkSpaceQuota compares against;
        // without it no usage row exists yet.
        spaces.calculateAttachments(ds); // welcome.txt, 36 bytes
        spaces.calculateAttachments(home); // nothing
        config.saveDefaultQuotaSettings("2048", "KB");
        // While no personal default is saved, the personal default reads back as the global 2048
        // KB.
        assertEquals(2048L, config.getDefaultPersonalQuotaAllocated());
        assertEquals("KB", config.getDefaultPersonalQuotaUnit());
        // ~user1 falls back to the global 2048, so 2049 is one over. For DS, 36 + 2013 = 2049 is
        // also one over.
        assertEquals("false", fits("~user1", 2049));
        assertEquals("false", fits("DS", 2013));

        config.savePersonalQuotaSettings("1000", "MB");
        // The personal default of 1000 now applies to ~user1, so 1001 is one over. DS keeps 2048:
        // 36 + 2000 = 2036 fits.
        assertEquals("false", fits("~user1", 1001));
        assertEquals("true", fits("DS", 2000));
        config.savePersonalQuotaSettings("0", "MB"); // unlimited
        // Unlimited returns a map with only the isSufficient entry, even for Long.MAX_VALUE.
        assertEquals(Map.of("isSufficient", "true"), config.checkSpaceQuota(home, Long.MAX_VALUE));
        spaces.setSpaceQuota("~user1", 500); // a space's own quota comes first
        assertEquals("false", fits("~user1", 501));
        config.saveDefaultQuotaSettings("0", "KB");
        // A global value of 0 also means unlimited, so DS accepts any size.
        assertEquals("true", fits("DS", Long.MAX_VALUE));
    }

    @Test
    void recalculationIntervalIsOneTwoOrThreeMonths() {
        assertEquals(1, config.getMonthsInterval());
        config.setQuotaRecalculationInterval("bimonthly");
        assertEquals(2, config.getMonthsInterval());
        config.setQuotaRecalculationInterval("quarterly");
        assertEquals(3, config.getMonthsInterval());
        // Matching is case-sensitive, and an unrecognised name gives 1, the same as the default.
        config.setQuotaRecalculationInterval("Quarterly");
        assertEquals(1, config.getMonthsInterval());
    }
}
