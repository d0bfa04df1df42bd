package com.cyririx.confluence.plugins.rest.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.web.util.HtmlUtils;

/**
 * Encapsulaton of data to be displayed on a space quota alert
 */
@XmlRootElement
public class SpaceQuotaAlertBean implements Serializable {

    @XmlElement
    private final String type;
    @XmlElement
    private final String message;
    @XmlElement
    private final boolean hasViewSpaceQuotaPermission;

    public SpaceQuotaAlertBean(String type, String message, boolean hasViewSpaceQuotaPermission) {
        this.type = type;
        // Stored HTML-escaped, so callers pass raw text; already escaped input is escaped again,
        // "&amp;" becoming "&amp;amp;".
        this.message = HtmlUtils.htmlEscape(message);
        this.hasViewSpaceQuotaPermission = hasViewSpaceQuotaPermission;
    }

    @Override
    public String toString() {
        // Shows the escaped message, not the text given to the constructor.
        return "SpaceQuotaAlertBean {type='" + type + '\'' +
                ", message='" + message + '\'' +
                ", hasViewSpaceQuotaPermission=" + hasViewSpaceQuotaPermission +
                '}';
    }
}
