/*
 * Opens a TCP connection to a host and port with a five-minute connect timeout and TCP_NODELAY on.
 * When an IPv6 target answers with "No route to host", the address constructor retries by binding
 * to local IPv6 addresses. It tries the address that last worked first; that address is kept in a
 * static field shared by all instances. It then tries each usable interface address in turn and
 * remembers the first that connects. IOExceptions leave both constructors unchecked through
 * sneakyThrow.
 */
package com.app.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class AddressConnector extends ProxySocket {

    /**
     * 5 × 60 × 1000 = 300000 ms. This applies to every connect attempt, so a constructor that
     * falls back through several local addresses can block for a multiple of it.
     */
    private static final int TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Shared by all instances and threads. It stays null until a fallback connect succeeds and is
     * written only on such a success.
     */
    private static volatile InetAddress boundAddress = null;

    public AddressConnector(InetAddress address, int port) {
        InetSocketAddress sockaddr = new InetSocketAddress(address, port);
        try {
            try {
                connectWithTimeout(sockaddr);
            }
            catch (ConnectException e) {
                // The fallback runs only when all three checks hold. Any other ConnectException,
                // an IPv4 target (4-byte address) or a false isRebindSupported() goes straight to
                // the rethrow below.
                if ("No route to host".equals(e.getMessage()) && isUsableAddress(sockaddr.getAddress()) && isRebindSupported()) {
                    // first try a previously bound IP address, if one is available
                    InetAddress previous = boundAddress;
                    if (previous != null) {
                        try {
                            // The reset comes first so the retry does not reuse the socket whose
                            // connect just failed. Binding to port 0 lets the OS choose the local
                            // port.
                            resetSocket();
                            bind(new InetSocketAddress(previous, 0));
                            connectWithTimeout(sockaddr);
                            return;
                        }
                        catch (IOException e2) {
                        }
                    }

                    // if this previously bound IP address fails, try all available local IPv6 IP addresses
                    for (InetAddress addr: getLocalUsableAddresses()) {
                        try {
                            resetSocket();
                            bind(new InetSocketAddress(addr, 0));
                            connectWithTimeout(sockaddr);
                            // This is stored only after a successful connect, so later connections
                            // try this address first.
                            boundAddress = addr;
                            return;
                        }
                        catch (IOException e2) {
                        }
                    }
                }
                // If every fallback fails, the caller gets the original ConnectException, not the
                // last bind or connect error.
                throw e;
            }
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static List<InetAddress> getLocalUsableAddresses() {
        List<InetAddress> result = new LinkedList<InetAddress>();
        try {
            for (Enumeration<NetworkInterface> ifacesEnum = NetworkInterface.getNetworkInterfaces(); ifacesEnum.hasMoreElements(); ) {
                NetworkInterface nic = ifacesEnum.nextElement();
                for (Enumeration<InetAddress> addrsEnum = nic.getInetAddresses(); addrsEnum.hasMoreElements(); ) {
                    InetAddress addr = addrsEnum.nextElement();
                    if (!isUsableAddress(addr)) {
                        continue;
                    }
                    result.add(addr);
                }
            }
        }
        catch (SocketException e) {
            throw sneakyThrow(e);
        }
        return result;
    }

    private static boolean isUsableAddress(InetAddress addr) {
        // An address must be IPv6 (16 bytes; IPv4 gives 4) and not wildcard, link-local, loopback
        // or multicast. For example, 2001:db8::5 passes, while fe80::1 and ::1 do not.
        return !addr.isAnyLocalAddress() && !addr.isLinkLocalAddress() && !addr.isLoopbackAddress() && !addr.isMulticastAddress() && addr.getAddress().length == 16;
    }

    public AddressConnector(String host, int port) {
        // The host name is resolved here, and this constructor has no fallback, so any connect
        // failure is rethrown.
        InetSocketAddress sockaddr = new InetSocketAddress(host, port);
        try {
            connectWithTimeout(sockaddr);
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void connectWithTimeout(InetSocketAddress sockaddr) throws IOException {
        // The timeout covers only establishing the connection; TCP_NODELAY is set after connect
        // succeeds.
        connect(sockaddr, TIMEOUT_MS);
        setTcpNoDelay(true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged. The
        // declared RuntimeException is never returned and only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
