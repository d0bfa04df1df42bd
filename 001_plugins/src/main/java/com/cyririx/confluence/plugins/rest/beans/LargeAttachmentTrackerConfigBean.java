/*
 * Holds the large-attachment tracking settings, a flag and a size kept as text, for REST exchange.
 * It has setters but no getters, so its values are read through their annotated elements.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class LargeAttachmentTrackerConfigBean implements Serializable {

    @XmlElement(name = "trackLargeAttachment")
    private Boolean trackLargeAttachment;

    @XmlElement(name = "size")
    private String size;

    /**
     * Leaves both fields null until the setters run.
     */
    public LargeAttachmentTrackerConfigBean() {}

    public LargeAttachmentTrackerConfigBean(
            boolean trackLargeAttachment,
            String size
        ) {
        this.trackLargeAttachment = trackLargeAttachment;
        this.size = size;
    }

    public void setTrackLargeAttachment(boolean trackLargeAttachment) {
        this.trackLargeAttachment = trackLargeAttachment;
    }

    public void setSize(String size) {
        this.size = size;
    }

}
