/*
 * Mutable holder for one parsed TCP segment, with raw address bytes turned into InetAddress on
 * request.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class TcpPacket extends PcapRecord {

    public byte[] srcAddressBytes;
    public byte[] dstAddressBytes;

    public int srcPort;
    public int dstPort;

    public boolean syn;     // connection open request
    public boolean fin;     // connection close request
    public boolean rst;     // connection reset

    public boolean ack;     // flagged as containing a valid ACK

    public int sequenceNumber;
    public int ackNumber;

    /**
     * Filled in by TcpStream.populateSession with the unwrapped sequence number; payload placement
     * and timestamp lookup read it.
     */
    public long streamOffset;
    public byte[] payload;

    /**
     * Passed to new Date, so it is taken as milliseconds since the epoch.
     */
    public long timestamp;

    /**
     * InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other length becomes an
     * IllegalStateException.
     */
    public final InetAddress getSourceAddress() {
        try {
            return InetAddress.getByAddress(srcAddressBytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("TCPPacket sourceAddress invalid length");
        }
    }

    public final InetAddress getDestAddress() {
        try {
            return InetAddress.getByAddress(dstAddressBytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("TCPPacket destAddress invalid length");
        }
    }
}
