/*
 * Operations to control one proxy server: throttling, an external upstream proxy, interception on
 * or off, the host lists, the listening port, logging, and shutdown. Only setPort and stop declare
 * IOException, so binding and shutting down are where I/O failures surface to callers.
 */
package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.throttle.ThrottleControl;
import com.xk72.net.ProxyHost;

import java.io.IOException;
import java.util.Collection;

public interface ProxyControl {

    void setThrottling(ThrottleControl throttledInputStreamFactory, ThrottlingConfiguration throttleConfiguration);

    void setExternalProxy(ExternalProxyConfiguration extProxyConfig);

    void setActive(boolean active);

    void addHosts(Collection<? extends ProxyHost> hosts);

    void removeHosts(Collection<? extends ProxyHost> hosts);

    /**
     * Implementations may start or rebind the server on this port.
     */
    void setPort(int port) throws IOException;

    void stop() throws IOException;

    int getPort();

    boolean isRunning();

    void setLogging(boolean logging);
}
