package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Space of an attachment row. The key is fixed at construction; name and URL stay null until set,
 * for example when the space no longer exists and no name was stored.
 */
@XmlRootElement
public class SpaceBean implements Serializable {

    @XmlElement
    private final String key;

    @XmlElement
    private String name;

    @XmlElement
    private String url;

    public SpaceBean(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
