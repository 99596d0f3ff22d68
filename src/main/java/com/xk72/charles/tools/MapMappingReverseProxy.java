/*
 * Gives URL rewriting the context for one mapping: the request's query, path, host and protocol as
 * captured at construction, the mapping's source location as the client side, and its destination
 * location as the server side. The request values stay fixed once the object is built, while the
 * location getters read the mapping on each call.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.proxy.reverse.UrlRewriteContext;

final class MapMappingReverseProxy implements UrlRewriteContext {
    private MapTool.MapConfiguration.MapMapping mapping;

    private String query;
    private String path;
    private String host;
    private String protocol;
    private MapRemoteFilter tool;

    MapMappingReverseProxy(final MapRemoteFilter tool, final String query, final String path, final String host, final String protocol, final MapTool.MapConfiguration.MapMapping mapping) {
        this.query = query;
        this.path = path;
        this.host = host;
        this.protocol = protocol;
        this.mapping = mapping;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public Location getClientLocation() {
        return mapping.getSourceLocation();
    }

    @Override
    public Location getServerLocation() {
        return mapping.getDestLocation();
    }
}
