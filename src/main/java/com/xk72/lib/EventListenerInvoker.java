/*
 * Makes the call that delivers one event to one listener.
 */
package com.xk72.lib;

import java.util.EventListener;
import java.util.EventObject;

public interface EventListenerInvoker {

    public void dispatch(EventListener listener, EventObject event);
}
