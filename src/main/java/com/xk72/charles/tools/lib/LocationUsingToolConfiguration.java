/*
 * Configuration that exposes the location patterns a tool uses as a collection of proxy hosts.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;
import com.xk72.net.ProxyHost;

import java.util.Collection;

public interface LocationUsingToolConfiguration extends Configuration {
    Collection<? extends ProxyHost> getUsedLocations();
}
