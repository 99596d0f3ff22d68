/*
 * Proxy listener that, for events whose location the owning ClientProcessTool selects, opens a
 * channel on the event's connection with a ClientProcessLookup and lets it handle the event. It
 * acts both at connect time and when the request URL arrives; configuration changes are ignored.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.nativesupport.NativeLibraryLoader;
import com.app.proxy.ConnectionTaggerFactory;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyConnection;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectionGuard;

public final class ClientProcessFilter extends ProxyAdapter implements CharlesToolFilter {
    private final ConnectionTaggerFactory nativeFilter;

    private ClientProcessTool clientTool;

    public ClientProcessFilter(ClientProcessTool clientProcessTool) {
        // Built once per filter and shared by every event; the Windows check is taken at
        // construction.
        this.nativeFilter = new ClientProcessLookup(NativeLibraryLoader.isWindows());
        this.clientTool = clientProcessTool;
    }

    @Override
    public final void update(Configuration config) {
    }

    public final void transactionConnect(ProxyEvent event) {
        if(clientTool.matchesSelectedLocations(event)) {
            applyFilter(event);
        }
    }

    public final void receivedRequestURL(ProxyEvent event) {
        if(clientTool.matchesSelectedLocations(event)) {
            applyFilter(event);
        }
    }

    private void applyFilter(ProxyEvent event) {
        ConnectionGuard channel = event.getInterruptableChannel();
        // Events without an interruptible channel are skipped.
        if(channel != null) {
            ProxyConnection connection = channel.getConnection();
            connection.openChannel(nativeFilter).handle(event);
        }
    }

    @Override
    public final int getOrder() {
        return 100;
    }
}
