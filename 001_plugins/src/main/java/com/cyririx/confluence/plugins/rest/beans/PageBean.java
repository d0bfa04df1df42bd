package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Page (or other container) of an attachment row: its title and the URL of its attachments view.
 */
@XmlRootElement
public class PageBean implements Serializable {

    @XmlElement
    private String title;

    @XmlElement
    private String url;

    public PageBean() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
