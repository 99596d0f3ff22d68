/*
 * Value key for one direction of a TCP connection, made of source and destination address and
 * port. reverse gives the opposite direction's key, which lets the importer find a stream started
 * by the other peer. equals and hashCode use all four fields so keys work in a HashMap, and a null
 * address equals only null.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;

final class StreamKey {

    final InetAddress srcAddress;
    final InetAddress dstAddress;
    final int srcPort;
    final int dstPort;

    public StreamKey(InetAddress srcAddress, InetAddress dstAddress, int srcPort, int dstPort) {
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
    }

    public final StreamKey reverse() {
        return new StreamKey(dstAddress, srcAddress, dstPort, srcPort);
    }

    @Override
    public final String toString() {
        return srcAddress + ":" + srcPort + " -> " + dstAddress + ":" + dstPort;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dstAddress == null) ? 0 : dstAddress.hashCode());
        result = prime * result + dstPort;
        result = prime * result + ((srcAddress == null) ? 0 : srcAddress.hashCode());
        result = prime * result + srcPort;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class is final, so this exact-class check accepts the same objects instanceof would.
        if (getClass() != obj.getClass())
            return false;
        StreamKey other = (StreamKey) obj;
        if (dstAddress == null) {
            if (other.dstAddress != null)
                return false;
        } else if (!dstAddress.equals(other.dstAddress))
            return false;
        if (dstPort != other.dstPort)
            return false;
        if (srcAddress == null) {
            if (other.srcAddress != null)
                return false;
        } else if (!srcAddress.equals(other.srcAddress))
            return false;
        if (srcPort != other.srcPort)
            return false;
        return true;
    }

}
