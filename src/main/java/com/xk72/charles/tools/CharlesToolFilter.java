package com.xk72.charles.tools;

import com.app.proxy.OrderedProxyListener;
import com.xk72.charles.config.Configuration;

/**
 * The proxy listener through which a tool acts on traffic while it is active; update gives it the
 * tool's current configuration.
 */
public interface CharlesToolFilter extends OrderedProxyListener {

    /**
     * The filter acts on the configuration passed here.
     */
    void update(Configuration configuration);
}
