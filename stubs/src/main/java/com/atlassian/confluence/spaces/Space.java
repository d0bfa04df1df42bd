// Stand-in for Confluence's Space: only the members the plugins call.
package com.atlassian.confluence.spaces;

public class Space {
    private final String key;
    private final String name;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** A personal space's key is "~" and its owner's user name. */
    public boolean isPersonal() {
        return key != null && key.startsWith("~");
    }

    public String getUrlPath() {
        return "/spaces/viewspace.action?key=" + key;
    }

    @Override
    public String toString() {
        return "space " + key;
    }
}
