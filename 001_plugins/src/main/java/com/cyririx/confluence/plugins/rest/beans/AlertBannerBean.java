/*
 * Carries an alert banner's type and message, plus a flag for whether the viewer may see space
 * quota, as a JAXB-annotated REST payload.
 */
package com.cyririx.confluence.plugins.rest.beans;

import com.atlassian.confluence.util.HtmlUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class AlertBannerBean implements Serializable {

    @XmlElement
    private final String type;

    @XmlElement
    private final String message;

    @XmlElement
    private boolean hasViewSpaceQuotaPermission;

    public AlertBannerBean(String type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Unlike the two-argument constructor, this one passes the message through HtmlUtil.htmlEncode
     * before storing it. It is also the only way to set the permission flag, which otherwise stays
     * false.
     */
    public AlertBannerBean(String type, String message, boolean hasViewSpaceQuotaPermission) {
        this.type = type;
        this.message = HtmlUtil.htmlEncode(message);
        this.hasViewSpaceQuotaPermission = hasViewSpaceQuotaPermission;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasViewSpaceQuotaPermission() {
        return this.hasViewSpaceQuotaPermission;
    }

}
