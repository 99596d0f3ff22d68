package com.renleto.util;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.util.logging.Level;

/**
 * Saves a logging level by its name, e.g. "FINE", and reads it back.
 */
final class LevelConverter extends AbstractSingleValueConverter {

    @Override
    public boolean canConvert(Class type) {
        // Subclasses of Level are converted too.
        return type != null && Level.class.isAssignableFrom(type);
    }

    @Override
    public String toString(Object obj) {
        return ((Level) obj).getName();
    }

    @Override
    public Object fromString(String str) {
        // Level.parse also accepts integer values; an unknown name throws
        // IllegalArgumentException.
        return Level.parse(str);
    }
}
