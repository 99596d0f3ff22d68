/*
 * Callback for components that can reload what they display when asked to.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface Refreshable {
    void refresh();
}
