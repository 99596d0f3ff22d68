/*
 * Pairs a name with a serializable value; the no-argument constructor leaves both null, and
 * nothing changes them after construction.
 */
package com.xk72.charles.model;

import java.io.Serializable;

public final class NamedValue {
    private String name;

    private Serializable value;

    public NamedValue() {
    }

    public NamedValue(String _name, Serializable _value) {
        name = _name;
        value = _value;
    }

    public final String getName() {
        return name;
    }

    public final Serializable getValue() {
        return value;
    }
}
