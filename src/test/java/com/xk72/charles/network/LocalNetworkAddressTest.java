/*
 * Builds the expected addresses from every network interface, leaving out loopback and link-local
 * ones. It sorts listLocalAddresses with LocalNetworkAddressComparator and checks two things: both
 * sides hold the same addresses, and no IPv4 address follows an IPv6 one.
 */
package com.xk72.charles.network;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The Local IP Address list holds this machine's addresses except loopback and link-local ones,
 * IPv4 before IPv6 once sorted as the Help menu sorts it.
 */
class LocalNetworkAddressTest {

    @Test
    void listsThisMachinesAddressesIPv4First() throws Exception {
        List<InetAddress> expected = new ArrayList<InetAddress>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    expected.add(address);
                }
            }
        }

        List<LocalNetworkAddress> list = LocalNetworkAddress.listLocalAddresses();
        Collections.sort(list, new LocalNetworkAddressComparator());

        List<InetAddress> listed = new ArrayList<InetAddress>();
        boolean seenIPv6 = false;
        for (LocalNetworkAddress address : list) {
            listed.add(address.getAddress());
            // A 16-byte raw address is IPv6; a 4-byte one is IPv4.
            boolean ipv6 = address.getAddress().getAddress().length == 16;
            assertFalse(seenIPv6 && !ipv6, "an IPv4 address is listed after an IPv6 one");
            // Once an IPv6 address has been seen the flag stays set, so any later IPv4 entry trips
            // the assertion above.
            seenIPv6 |= ipv6;
        }
        // Comparing as sets ignores order and duplicates; the order was already checked in the
        // loop.
        assertEquals(new HashSet<InetAddress>(expected), new HashSet<InetAddress>(listed));
    }
}
