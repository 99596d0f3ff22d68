/*
 * Sends requests whose location matches an enabled spoof entry to that entry's address, which is
 * resolved in place of the requested host. update rebuilds the list of usable spoofs from the
 * configuration. receivedRequestAddress, which receivedRequestURL also reaches, matches the event
 * against that list, sets the event's remote address and records how long the lookup took. The
 * spoof list is assigned only by update, so update has to run before events are handled.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationMatcher;
import com.app.proxy.CloseHandler;
import com.app.proxy.ProxyAdapter;
import com.app.proxy.SocketRemoteConnection;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.http.ConnectionGuard;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class DnsSpoofFilter extends ProxyAdapter implements CharlesToolFilter {
    private DNSSpoofingTool tool;
    /**
     * Holds the enabled spoofs that have a non-empty name and address; each update replaces it as
     * a whole rather than editing it.
     */
    private List<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof> spoofs;

    public DnsSpoofFilter(final DNSSpoofingTool tool) {
        this.tool = tool;
    }

    @Override
    public int getOrder() {
        return 70;
    }

    @Override
    public void update(final Configuration configuration) {
        // A new list replaces the old one on every call, so entries that have since been disabled
        // or removed drop out.
        spoofs = new ArrayList<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof>();
        final DNSSpoofingTool.DNSSpoofingConfiguration config = (DNSSpoofingTool.DNSSpoofingConfiguration) configuration;
        for (DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof : config.getSpoofs()) {
            // Entries with a missing or empty name or address are skipped, so matching never sees
            // an empty target; for example, an enabled entry whose name is "" is left out.
            if (spoof.isEnabled() && spoof.getName() != null && spoof.getName().length() > 0 && spoof.getAddress() != null && spoof.getAddress().length() > 0) {
                spoofs.add(spoof);
            }
        }
    }

    @Override
    public void receivedRequestURL(final ProxyEvent event) {
        // A URL event is handled exactly like an address event, so spoofing is applied at both
        // stages.
        receivedRequestAddress(event);
    }

    @Override
    public void receivedRequestAddress(final ProxyEvent event) {
        try {
            // Disable HTTP/2 push promise if applicable
            Http2ProxyHandler.disablePushPromiseFor(event, spoofs, "Push promise disabled due to matching DNS Spoofing locations.");

            // A null result means no spoof applies, and the event is left unchanged.
            final DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof = LocationMatcher.findMatch(event.toLocation(), spoofs, true);
            if (spoof != null) {
                try {
                    final String address = spoof.getAddress();
                    // If the current remote address already has the spoof address as its host
                    // name, this stage was already applied and no lookup is repeated.
                    if (event.getRemoteAddress() != null && address.equals(event.getRemoteAddress().getHostName())) {
                        // Address already remapped?
                    } else {
                        // reuse the address already resolved by the underlying connection when it matches
                        final ConnectionGuard guard = event.getInterruptableChannel();
                        CloseHandler remoteConnection = null;

                        // The guard may be absent, and its handler can be any CloseHandler; only a
                        // socket connection gives an already resolved address to reuse.
                        if (guard != null) remoteConnection = guard.getHandler();

                        if (remoteConnection != null && remoteConnection instanceof SocketRemoteConnection) {
                            final SocketRemoteConnection socketConnection = (SocketRemoteConnection) remoteConnection;
                            final InetAddress remoteAddr = socketConnection.getRemoteAddress();
                            // When the live socket already points at the spoof address, its
                            // InetAddress is copied onto the event and the method returns early,
                            // so no lookup runs and no DNS duration is recorded.
                            if (remoteAddr != null && address.equals(remoteAddr.getHostName())) {
                                event.setRemoteAddress(remoteAddr);
                                return;
                            }
                        }

                        // Only the lookup is timed, and the finally block stores the duration even
                        // when resolve throws, so failed lookups are timed too.
                        final long beforeDnsTime = System.currentTimeMillis();
                        try {
                            event.setRemoteAddress(DnsResolver.resolve(address));
                        } finally {
                            event.setDnsDuration(System.currentTimeMillis() - beforeDnsTime);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while remapping, resolution errors included, reaches the caller
                    // as a ProxyException.
                    throw new ProxyException(e);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions that the overridden method does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
