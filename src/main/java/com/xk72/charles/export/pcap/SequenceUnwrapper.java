/*
 * Maps 32-bit TCP sequence numbers to 64-bit offsets that keep growing across wraps.
 */
package com.xk72.charles.export.pcap;

/**
 * Attempts to unwrap the 32bit sequence numbers of a TCP stream.
 */
final class SequenceUnwrapper {

    private int wraps;
    private Integer lastRaw;
    private Long maxSeq;

    public final long unwrap(int seq) {
        long unwrappedSeq;
        if (seq >= 0) {
            unwrappedSeq = (long) seq;
        }
        else {
            // read as unsigned: Integer.MIN_VALUE -> 2147483648, -1 -> 4294967295
            unwrappedSeq = (long) Integer.MAX_VALUE + (
                    seq - Integer.MIN_VALUE) + 1;
        }

        // A wrap counts when the highest raw value so far is negative and the new one isn't.
        // lastRaw -1 with seq 5 gives 6, a wrap; lastRaw MIN_VALUE with seq MAX_VALUE overflows to
        // -1, no wrap.
        if (lastRaw != null && seq >= 0 && lastRaw < 0 && seq - lastRaw > 0)
            wraps++;

        unwrappedSeq += (long) wraps << 32;

        // Only a new highest offset moves lastRaw, so an older retransmitted number can't trigger
        // a wrap.
        if (maxSeq == null || unwrappedSeq > maxSeq) {
            lastRaw = seq;
            maxSeq = unwrappedSeq;
        }

        return unwrappedSeq;
    }
}
