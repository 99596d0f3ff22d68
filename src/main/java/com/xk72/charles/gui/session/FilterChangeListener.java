package com.xk72.charles.gui.session;

/**
 * A listener that can be notified when the location filter changes
 */
public interface FilterChangeListener {

    /**
     * Notifies the listener that a filter change has occurred
     */
    void filterChanged();
}
