package com.cyririx.confluence.plugins.rest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of a validated service call: the bean it worked on plus the errors found, keyed by the
 * field they concern ("extension", "sizeLimit", "sizeUnit"). A result without errors is valid.
 */
public class Result<T> {

    private T result;

    private final Map<String, String> errors;

    private Result(T result, Map<String, String> errors) {
        this.result = result;
        this.errors = errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * Field key to message. A field with several errors holds their messages joined by a space.
     */
    public Map<String, String> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    public static class Builder<T> {

        private T result;

        private final Map<String, String> errors = new LinkedHashMap<>();

        public Builder<T> setResult(T result) {
            this.result = result;
            return this;
        }

        /**
         * Every error is kept; a second error on the same field is appended to the first.
         */
        public Builder<T> addError(String key, String message) {
            errors.merge(key, message, (first, second) -> first + " " + second);
            return this;
        }

        public Result<T> build() {
            return new Result<>(result, new LinkedHashMap<>(errors));
        }
    }
}
