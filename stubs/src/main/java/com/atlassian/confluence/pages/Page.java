// Stand-in for Confluence's Page: only the members the plugins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** A page of a space, with its stored body (storage format) and its child pages. */
public class Page extends ContentEntityObject {
    private Space space;
    private Page parent;
    private final String bodyAsString;
    private final List<Page> children = new ArrayList<>();

    public Page(long id, String title, Space space, String bodyAsString) {
        setId(id);
        setTitle(title);
        this.space = space;
        this.bodyAsString = bodyAsString;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    // used by the host's page view
    public String getBodyAsString() {
        return bodyAsString;
    }

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    public List<Page> getChildren() {
        synchronized (children) {
            return new ArrayList<>(children);
        }
    }

    public void addChild(Page child) {
        synchronized (children) {
            children.add(child);
        }
    }

    public void removeChild(Page child) {
        synchronized (children) {
            children.remove(child);
        }
    }

    @Override
    public String getType() {
        return "page";
    }

    @Override
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    /** The page view lists the page's attachments. */
    @Override
    public String getAttachmentsUrlPath() {
        return getUrlPath();
    }
}
