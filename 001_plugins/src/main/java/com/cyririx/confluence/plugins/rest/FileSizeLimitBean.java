/*
 * Carries one file size limit rule between JSON request and response bodies and
 * FileSizeLimitResource: a row id, a file extension, a limit and its unit.
 */
package com.cyririx.confluence.plugins.rest;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class FileSizeLimitBean {
    /**
     * The id identifies the stored row; a bean created by the no-argument constructor keeps the
     * int default of 0 until it is set.
     */
    @XmlElement(name = "id")
    private int id;

    /**
     * May arrive without a leading dot; FileSizeLimitResource adds one before the bean reaches
     * FileSizeLimitService.
     */
    @XmlElement(name = "extension")
    private String extension;

    /**
     * Held as text, so the bean accepts any value; whether the limit and its unit are acceptable
     * is decided by the Result that FileSizeLimitService returns.
     */
    @XmlElement(name = "sizeLimit")
    private String sizeLimit;

    @XmlElement(name = "sizeUnit")
    private String sizeUnit;

    // needed for jackson serialization.
    @SuppressWarnings("unused")
    public FileSizeLimitBean() {
    }

    public FileSizeLimitBean(int id, String extension, String sizeLimit, String sizeUnit) {
        this.id = id;
        this.extension = extension;
        this.sizeLimit = sizeLimit;
        this.sizeUnit = sizeUnit;
    }

    public int getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getSizeLimit() {
        return sizeLimit;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setSizeLimit(String sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    @Override
    public String toString() {
        return ("id = [" + id + "] extension = [" + extension + "] sizeLimit = [" + sizeLimit + "] sizeUnit = [" + sizeUnit + "]");
    }
}
