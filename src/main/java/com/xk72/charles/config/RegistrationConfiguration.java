package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The registered name and key, as entered by the user or read from a deployment file.
 */
@XStreamAlias("registrationConfiguration")
public class RegistrationConfiguration extends AbstractConfiguration {
    /**
     * Both are null until set or read back. No init override restores them, so callers must handle
     * null.
     */
    private String name;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        firePropertyChange("name", old, name);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        String old = this.key;
        this.key = key;
        firePropertyChange("key", old, key);
    }
}
