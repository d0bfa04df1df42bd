package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * One choice of a select list: the localized label shown and the value stored.
 */
@XmlRootElement
public class OptionBean implements Serializable {

    @XmlElement
    private final String label;

    @XmlElement
    private final String value;

    public OptionBean(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return "OptionBean {" +
                "label='" + label + '\'' +
                ", value='" + value + '\'' +
            '}';
    }

}
