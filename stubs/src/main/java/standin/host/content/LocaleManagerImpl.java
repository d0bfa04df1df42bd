// Stand-in for Confluence's LocaleManager: a user's seeded locale (English by default, and for
// anonymous users).
package standin.host.content;

import com.atlassian.confluence.languages.LocaleInfo;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Locale;

class LocaleManagerImpl implements LocaleManager {
    private final ContentStore store;

    LocaleManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public LocaleInfo getLocaleInfo(ConfluenceUser user) {
        StandInUser seeded = user == null ? null : store.getUser(user.getName());
        return new LocaleInfo(seeded == null ? Locale.ENGLISH : seeded.getLocale());
    }
}
