// Stand-in for Confluence's LocaleInfo: only the members the plugins call.
package com.atlassian.confluence.languages;

import java.util.Locale;

public final class LocaleInfo {
    private final Locale selectedLocale;

    public LocaleInfo(Locale selectedLocale) {
        this.selectedLocale = selectedLocale;
    }

    public Locale getSelectedLocale() {
        return selectedLocale;
    }
}
