/*
 * Callback that receives proxy events one at a time through handle.
 */
package com.xk72.proxy.http2;

import com.app.proxy.ProxyEvent;

public interface ProxyEventListener {

    public void handle(ProxyEvent event);
    
}
