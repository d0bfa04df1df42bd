// Stand-in for Confluence's user store: one group and the names of its members.
package standin.host.content;

import com.atlassian.user.Group;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInGroup implements Group {
    private final String name;
    private final Set<String> memberNames = ConcurrentHashMap.newKeySet();

    public StandInGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<String> getMemberNames() {
        return memberNames;
    }

    @Override
    public String toString() {
        return name;
    }
}
