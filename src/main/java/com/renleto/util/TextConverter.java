/*
 * Maps a primitive target to its wrapper first, returns the text unchanged for String or Object,
 * and turns a one-character text into a Character directly. Otherwise it uses reflection: a public
 * static valueOf(String) whose return type fits the target is preferred, and the public String
 * constructor is tried next. A failure thrown inside the conversion is reported with its own
 * cause, while a type offering neither route raises a ConversionException that wraps the
 * reflection error.
 */
package com.renleto.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Converts edited text to a value of a given type, using the type's static valueOf(String) or its
 * String constructor.
 */
public final class TextConverter {

    private TextConverter() {
    }

    public static Object convert(String text, Class<?> type) throws ConversionException {
        if (type.isPrimitive()) {
            type = wrapperType(type);
        }
        if (type == String.class || type == Object.class) {
            return text;
        }
        // Character has no valueOf(String), so only text of exactly one character converts; any
        // other text falls through and fails.
        if (type == Character.class && text != null && text.length() == 1) {
            return text.charAt(0);
        }
        try {
            try {
                Method valueOf = type.getMethod("valueOf", String.class);
                // The return type check leaves out a static valueOf that produces some other type.
                if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, text);
                }
            } catch (NoSuchMethodException e) {
                // fall back to the constructor
            }
            return type.getConstructor(String.class).newInstance(text);
        } catch (InvocationTargetException e) {
            throw new ConversionException("Cannot convert \"" + text + "\" to " + type.getName(), e.getCause());
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new ConversionException("Cannot convert to " + type.getName(), e);
        }
    }

    private static Class<?> wrapperType(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return type;
    }
}
