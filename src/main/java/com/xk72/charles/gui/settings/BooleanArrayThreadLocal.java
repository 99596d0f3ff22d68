/*
 * Gives each thread its own one-element boolean array, created fresh on that thread's first get.
 */
package com.xk72.charles.gui.settings;

// Per-thread single boolean flag holder
final class BooleanArrayThreadLocal extends ThreadLocal<boolean[]> {
    private static boolean[] newValue() {
        return new boolean[1];
    }

    @Override
    protected final boolean[] initialValue() {
        return new boolean[1];
    }
}
