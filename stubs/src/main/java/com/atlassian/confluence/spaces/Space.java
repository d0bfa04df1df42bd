// Stand-in for Confluence's Space: only the members the plugins call.
package com.atlassian.confluence.spaces;

public class Space {
    private String key;
    private String name;

    public Space() {
    }

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
