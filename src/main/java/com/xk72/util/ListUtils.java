package com.xk72.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copy-on-write helpers: each returns a new unmodifiable list and leaves the given one unchanged.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A null list throws here. A null element is appended like any other.
     */
    public static <T> List<T> with(List<T> list, T t) {
        List<T> result = new ArrayList<T>(list.size() + 1);
        result.addAll(list);
        result.add(t);
        return Collections.unmodifiableList(result);
    }

    /**
     * A modifiable copy; null gives an empty list.
     */
    public static <T> List<T> copyList(List<T> list) {
        return list != null ? new ArrayList<T>(list) : new ArrayList<T>();
    }

    public static <T> List<T> without(List<T> list, T t) {
        List<T> result = new ArrayList<T>(list);
        // Removes only the first element equal to t. If t is absent, the copy is unchanged.
        result.remove(t);
        return Collections.unmodifiableList(result);
    }
}
