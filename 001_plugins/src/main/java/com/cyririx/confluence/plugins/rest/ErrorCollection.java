package com.cyririx.confluence.plugins.rest;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body of a 400 answer: the validation errors of a Result, keyed by field.
 */
@XmlRootElement
public final class ErrorCollection {
    @XmlElement(name = "errors")
    private final Map<String, String> errors;

    public ErrorCollection(Map<String, String> errors) {
        this.errors = new LinkedHashMap<>(errors);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return ("errors = " + errors);
    }
}
