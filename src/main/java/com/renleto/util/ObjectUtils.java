package com.renleto.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equality that allows nulls: two nulls are equal. */
    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Whether the array holds an element equal to the value. */
    public static boolean containsEqual(Object[] array, Object value) {
        if (array != null) {
            for (Object o : array) {
                if (Objects.equals(o, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new list holding a clone of each element (elements without a public clone are kept as
     * they are). Null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> cloneList(List<T> list) {
        if (list == null) {
            return null;
        }
        List<T> result = new ArrayList<>(list.size());
        for (T item : list) {
            // Null elements and elements that are not Cloneable are kept as they are.
            T copy = item;
            if (item instanceof Cloneable) {
                try {
                    // getMethod finds only public methods. A class that is Cloneable but keeps
                    // Object's protected clone fails here, and its element is kept as is.
                    Method clone = item.getClass().getMethod("clone");
                    copy = (T) clone.invoke(item);
                } catch (ReflectiveOperationException e) {
                    copy = item;
                }
            }
            result.add(copy);
        }
        return result;
    }
}
