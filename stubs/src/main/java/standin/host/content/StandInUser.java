// Stand-in for Confluence's user store: one seeded user (name, password, full name, e-mail, key,
// locale).
package standin.host.content;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

public final class StandInUser implements ConfluenceUser {
    private final UserKey key;
    private final String name;
    private final String password;
    private final String fullName;
    private final String email;
    private final Locale locale;

    public StandInUser(UserKey key, String name, String password, String fullName, String email, Locale locale) {
        this.key = key;
        this.name = name;
        this.password = password;
        this.fullName = fullName;
        this.email = email;
        this.locale = locale;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public Locale getLocale() {
        return locale;
    }

    boolean hasPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    @Override
    public String toString() {
        return name;
    }
}
