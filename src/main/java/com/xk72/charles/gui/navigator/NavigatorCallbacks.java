/*
 * Lets a navigator model add and remove NavigatorBase listeners.
 */
package com.xk72.charles.gui.navigator;

public interface NavigatorCallbacks<T> {
    void addListener(NavigatorBase<T> listener);

    void removeListener(NavigatorBase<T> listener);
}
