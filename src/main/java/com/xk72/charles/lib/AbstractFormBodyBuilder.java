/*
 * Holds the fields of a form body in a list, in the order they were added, together with a charset
 * that starts as UTF-8. Subclasses decide how a field object is created, how the list is turned
 * into bytes and which content type is reported.
 */
package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the fields of a form body in order and encodes them; subclasses choose the encoding.
 */
public abstract class AbstractFormBodyBuilder<T extends AbstractFormBodyBuilder.NameValue> {
    protected String charset = "UTF-8";
    /**
     * getParts hands back this same list, not a copy, so changes made through it alter what the
     * builder holds.
     */
    protected final List<T> parameters = new ArrayList<T>();

    public abstract byte[] encodeBody();

    /**
     * Only builds the part; it reaches the body once it is passed to add.
     */
    public abstract T createNameValue(String name, Object value);

    public abstract String getContentType();

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void add(T part) {
        parameters.add(part);
    }

    public void addAll(Collection<? extends T> parts) {
        parameters.addAll(parts);
    }

    public List<T> getParts() {
        return parameters;
    }

    public static class NameValue {
        private String name;
        private Object value;

        public NameValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * Gives only the name, so anything that displays a part shows its field name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
