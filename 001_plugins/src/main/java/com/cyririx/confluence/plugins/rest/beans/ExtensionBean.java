/*
 * Pairs one file extension with a list of associated extensions for a REST response. The list
 * reference is stored as passed in, and both values are fixed at construction.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement
public class ExtensionBean implements Serializable {

    @XmlElement
    private final String extension;

    @XmlElement
    private final List<String> associatedExtensionList;

    public ExtensionBean(String extension, List<String> associatedExtensionList) {
        this.extension = extension;
        this.associatedExtensionList = associatedExtensionList;
    }

    public String getExtension() {
        return extension;
    }

    public List<String> getAssociatedExtensionList() {
        return associatedExtensionList;
    }

}
