/*
 * Listener that is attached to a Refreshable and later detached from it.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface ViewerStateListener {
    void attach(Refreshable refreshable);
    void detach();
}
