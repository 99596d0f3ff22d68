package com.xk72.charles.gui.settings;

/**
 * A value entered in a settings panel that cannot be saved; the field names where it was entered.
 */
public class SettingsException extends Exception {
    private final String field;

    /**
     * With this constructor getField returns null, for a message tied to no single field.
     */
    public SettingsException(final String message) {
        this(null, message);
    }

    public SettingsException(final String field, final String message) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
