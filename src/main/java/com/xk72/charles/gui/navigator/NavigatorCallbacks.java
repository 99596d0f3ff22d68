package com.xk72.charles.gui.navigator;

/**
 * Registration of listeners on a navigator model.
 */
public interface NavigatorCallbacks<T> {
    void addListener(com.xk72.amf.externalizable.NavigatorListener<T> listener);

    void removeListener(com.xk72.amf.externalizable.NavigatorListener<T> listener);
}
