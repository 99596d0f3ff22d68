/*
 * Enforces the whitelist on every request header. Requests to locations the tool does not select
 * are refused, either with an error response or by dropping the connection, depending on the
 * configured action. Selected locations pass through untouched, and configuration updates need no
 * work here because the tool is asked on every request.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.Location;
import com.app.proxy.ProxyAbortException;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyDenyException;
import com.app.proxy.ProxyEvent;

final class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {
    private WhitelistTool tool;

    WhitelistFilter(final WhitelistTool tool) {
        this.tool = tool;
    }

    WhitelistFilter(final WhitelistTool tool, final byte unused) {
        this(tool);
    }

    @Override
    public int getOrder() {
        return 60;
    }

    @Override
    public void update(final Configuration configuration) {
    }

    @Override
    public void receivedRequestHeader(final ProxyEvent proxyEvent) {
        try {
            final Location location = proxyEvent.toLocation();
            if (!tool.isSelectedLocation(location)) {
                // The configuration is read on each request, so a change to the action takes
                // effect right away.
                final WhitelistTool.WhitelistConfiguration config = (WhitelistTool.WhitelistConfiguration) tool.getConfiguration();
                // Action 1 denies the request with a ProxyDenyException; any other value aborts it
                // with a ProxyAbortException.
                if (config.getAction() == 1) {
                    throw new ProxyDenyException("Not whitelisted " + proxyEvent.toString() + " - returned error response");
                }
                else {
                    throw new ProxyAbortException("Not whitelisted " + proxyEvent.toString() + " - connection dropped");
                }
            }
        } catch (Throwable thrown) {
            // Both exceptions leave the method unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions that the overridden method does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
