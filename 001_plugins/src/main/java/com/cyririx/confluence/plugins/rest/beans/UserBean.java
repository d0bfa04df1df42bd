package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Creator of an attachment row. An empty user key stands for an anonymous creator. The username
 * starts as "" rather than null, so a bean that never gets a username still reads as anonymous.
 */
@XmlRootElement
public class UserBean implements Serializable {

    @XmlElement
    private final String userKey;

    @XmlElement
    private String username;

    @XmlElement
    private String displayName;

    @XmlElement
    private String url;

    public UserBean(String userKey) {
        this.userKey = userKey;
        this.username = "";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
