/*
 * Strips cookies in both directions for traffic the tool marks as selected: a matching request
 * loses its Cookie header and a matching response loses its Set-Cookie header. The tool is asked
 * about matching on every event, so configuration updates need no work here.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;

public final class BlockCookiesFilter extends ProxyAdapter implements CharlesToolFilter {
    private BlockCookiesTool tool;

    public BlockCookiesFilter(final com.xk72.charles.tools.BlockCookiesTool blockCookiesTool) {
        this.tool = blockCookiesTool;
    }

    @Override
    public void update(final Configuration configuration) {
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        if (tool.matchesSelectedLocations(event)) {
            // Remove Cookie: header from request
            event.getRequestHeader().removeField("Cookie");
        }
    }

    @Override
    public void receivedResponseHeader(final ProxyEvent event) {
        if (tool.matchesSelectedLocations(event)) {
            // Remove Set-Cookie: header from response
            event.getResponseHeader().removeField("Set-Cookie");
        }
    }

    @Override
    public int getOrder() {
        // Fixed ordering value this filter reports to the filter chain.
        return 100;
    }
}
