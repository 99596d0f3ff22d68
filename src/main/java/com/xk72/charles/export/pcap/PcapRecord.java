/*
 * Supertype for capture records; the END instance, compared by identity, ends reading.
 */
package com.xk72.charles.export.pcap;

class PcapRecord {

    public static final PcapRecord END = new PcapRecord();
}
