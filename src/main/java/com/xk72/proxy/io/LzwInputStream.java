/*
 * Bytes reach the caller through a stack. decodeNext turns one code into its string, pushed in
 * reverse, and read pops it off, so a single read may span several codes. readCode takes codes
 * from a bit buffer filled a byte at a time from the wrapped stream, and skipRestOfGroup drops the
 * unused codes of a group before the width changes or the table is cleared. The constructor
 * consumes the three header bytes, so the wrapped stream must start at the compressed data.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the "compress" content encoding: the LZW format of the Unix compress tool, a 0x1f 0x9d
 * header with the maximum code width and block mode flag, then codes packed low bit first,
 * starting 9 bits wide. Codes are read in groups of eight; when the width changes or the table is
 * cleared, the rest of the current group is skipped.
 */
public class LzwInputStream extends FilterInputStream {
    private static final int INIT_BITS = 9;
    private static final int CLEAR = 256;

    private final int maxBits;
    private final boolean blockMode;
    private final int maxMaxCode;
    /**
     * The dictionary: for each code above 255, prefix holds the code of its string minus the last
     * byte and suffix holds that byte; for 0-255, suffix holds the byte itself.
     */
    private final int[] prefix;
    private final byte[] suffix;
    private final byte[] stack;

    /**
     * Current code width, growing from 9 up to maxBits.
     */
    private int nBits = INIT_BITS;
    /**
     * Highest code the current width can express; once freeEnt passes it, the width grows.
     */
    private int maxCode = (1 << INIT_BITS) - 1;
    /**
     * Next free dictionary slot. In block mode it starts at 257, because 256 is kept for CLEAR.
     */
    private int freeEnt;
    /**
     * -1 means no previous code, at the start or after a clear.
     */
    private int oldCode = -1;
    /**
     * First byte of the last decoded string, needed when a code refers to the entry being built.
     */
    private int finChar;

    /**
     * Unread bits, lowest first; bitCount says how many of them are valid.
     */
    private long bitBuffer;
    private int bitCount;
    /**
     * Position within the current group of eight codes; 0 at a group boundary.
     */
    private int codesInGroup;

    private int stackTop;
    private boolean eof;

    public LzwInputStream(InputStream in) throws IOException {
        super(in);
        int magic1 = in.read();
        int magic2 = in.read();
        int flags = in.read();
        if (magic1 != 0x1f || magic2 != 0x9d || flags < 0) {
            throw new IOException("Not in compress format");
        }
        maxBits = flags & 0x1f;
        blockMode = (flags & 0x80) != 0;
        if (maxBits < INIT_BITS || maxBits > 16) {
            throw new IOException("Unsupported compress code width: " + maxBits);
        }
        maxMaxCode = 1 << maxBits;
        prefix = new int[maxMaxCode];
        suffix = new byte[maxMaxCode];
        stack = new byte[maxMaxCode];
        for (int i = 0; i < 256; i++) {
            suffix[i] = (byte) i;
        }
        freeEnt = blockMode ? CLEAR + 1 : CLEAR;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count = 0;
        while (count < len) {
            // The stack is refilled only once it is empty; a false result ends the read early.
            if (stackTop == 0 && !decodeNext()) {
                break;
            }
            while (stackTop > 0 && count < len) {
                b[off + count++] = stack[--stackTop];
            }
        }
        // Returns -1 only when nothing was copied, so a short count comes before the end.
        return count == 0 ? -1 : count;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[4096];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() {
        // Counts only bytes already decoded on the stack, not input still in the wrapped stream.
        return stackTop;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Decodes one code onto the stack, in reverse order; false at the end of the data.
     */
    private boolean decodeNext() throws IOException {
        while (true) {
            if (eof) {
                return false;
            }
            // The width grows before the code that needs it is read. For example, with 9 bits
            // (maxCode 511) and freeEnt 512, the next code is read 10 bits wide.
            if (freeEnt > maxCode) {
                skipRestOfGroup();
                nBits++;
                // At the top width maxCode becomes maxMaxCode, which freeEnt never exceeds, so the
                // width stops growing. For example, with maxBits 12 the limits are 511, 1023 and
                // 2047, then 4096.
                maxCode = nBits == maxBits ? maxMaxCode : (1 << nBits) - 1;
            }
            int code = readCode();
            // Running out of input, even with some bits buffered, is treated as the end of the
            // data.
            if (code < 0) {
                eof = true;
                return false;
            }
            // The first code after the start or a clear must be a literal. It is output as is, and
            // no entry is added.
            if (oldCode == -1) {
                if (code >= 256) {
                    throw new IOException("Corrupt compress data: first code " + code);
                }
                oldCode = finChar = code;
                stack[stackTop++] = (byte) code;
                return true;
            }
            // After CLEAR, oldCode -1 makes the next code count as the first one; continue reads
            // it at 9 bits.
            if (code == CLEAR && blockMode) {
                skipRestOfGroup();
                nBits = INIT_BITS;
                maxCode = (1 << INIT_BITS) - 1;
                freeEnt = CLEAR + 1;
                oldCode = -1;
                continue;
            }
            int inCode = code;
            // A code equal to freeEnt names the entry being built: the previous string plus its
            // own first byte. finChar is pushed first so it comes out last.
            if (code >= freeEnt) {
                if (code > freeEnt) {
                    throw new IOException("Corrupt compress data: code " + code + " beyond table size " + freeEnt);
                }
                stack[stackTop++] = (byte) finChar;
                code = oldCode;
            }
            // The prefix chain is walked down to a literal; bytes pushed last are read first.
            while (code >= 256) {
                stack[stackTop++] = suffix[code];
                code = prefix[code];
            }
            finChar = suffix[code] & 0xff;
            stack[stackTop++] = (byte) finChar;
            // Once the table is full, no entries are added, and decoding goes on with the table as
            // it is.
            if (freeEnt < maxMaxCode) {
                prefix[freeEnt] = oldCode;
                suffix[freeEnt] = (byte) finChar;
                freeEnt++;
            }
            // The code as read is kept, not the oldCode substituted above, as the prefix of the
            // next entry.
            oldCode = inCode;
            return true;
        }
    }

    private int readCode() throws IOException {
        while (bitCount < nBits) {
            int b = in.read();
            if (b < 0) {
                return -1;
            }
            // New bytes go above the bits held. For example, bytes 0x41 then 0x02 give 0x241; a
            // 9-bit read takes 0x041 (65) and leaves 1 in the buffer, with bitCount 7.
            bitBuffer |= ((long) b) << bitCount;
            bitCount += 8;
        }
        int code = (int) (bitBuffer & ((1L << nBits) - 1));
        bitBuffer >>>= nBits;
        bitCount -= nBits;
        codesInGroup = (codesInGroup + 1) % 8;
        return code;
    }

    /**
     * The compressor writes codes in groups of eight of one width, so the unused codes of the
     * current group are read and dropped before the width changes.
     */
    private void skipRestOfGroup() throws IOException {
        while (codesInGroup != 0) {
            if (readCode() < 0) {
                eof = true;
                break;
            }
        }
        // Eight n-bit codes fill exactly n bytes, so no partial byte lies across a group end; the
        // buffer is cleared for the new width.
        bitBuffer = 0;
        bitCount = 0;
        codesInGroup = 0;
    }
}
