// Stand-in for Confluence's Settings: only the members the plugins call.
package com.atlassian.confluence.setup.settings;

/** The site's global settings. */
public class Settings {
    private volatile String baseUrl;
    private volatile long attachmentMaxSize;

    public Settings(String baseUrl, long attachmentMaxSize) {
        this.baseUrl = baseUrl;
        this.attachmentMaxSize = attachmentMaxSize;
    }

    /** The site's address, e.g. http://localhost:8090/confluence (no trailing slash). */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The largest file, in bytes, that may be attached. */
    public long getAttachmentMaxSize() {
        return attachmentMaxSize;
    }

    public void setAttachmentMaxSize(long attachmentMaxSize) {
        this.attachmentMaxSize = attachmentMaxSize;
    }
}
