package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Input from one side of a connection: reads HTTP header blocks and lines, and lets bytes be
 * pushed back (unread) to be read again.
 */
public class ConnectionInput extends FilterInputStream implements LineSource {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    /** Bytes pushed back; they are read before the underlying stream. */
    private byte[] pushback = new byte[0];
    /**
     * Index of the next pushed-back byte to read.
     */
    private int pushbackPos = 0;
    /** Bytes read since beginMessage (less those pushed back). */
    private long count;
    /** Copy of the bytes read since markPosition, or null when no mark is set. */
    private ByteArrayOutputStream marked;

    public ConnectionInput(InputStream in) {
        super(in);
    }

    private int pushbackLength() {
        return pushback.length - pushbackPos;
    }

    private void consumed(byte[] b, int off, int n) {
        if (n > 0) {
            // Only bytes actually returned are counted and recorded, so -1 and 0 change nothing.
            count += n;
            if (marked != null) {
                marked.write(b, off, n);
            }
        }
    }

    @Override
    public int read() throws IOException {
        int c;
        if (pushbackLength() > 0) {
            c = pushback[pushbackPos++] & 0xff;
        } else {
            c = in.read();
        }
        if (c >= 0) {
            count++;
            if (marked != null) {
                marked.write(c);
            }
        }
        return c;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n;
        int avail = pushbackLength();
        // A read takes either pushed-back bytes or stream bytes, never both, so it may return
        // fewer than len while more are available.
        if (avail > 0) {
            n = Math.min(avail, len);
            System.arraycopy(pushback, pushbackPos, b, off, n);
            pushbackPos += n;
        } else {
            n = in.read(b, off, len);
        }
        consumed(b, off, n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return pushbackLength() + in.available();
    }

    @Override
    public boolean markSupported() {
        // InputStream.mark is not offered. markPosition sets the position that reset returns to.
        return false;
    }

    /**
     * Pushes bytes back so they are read again next, before anything not yet read.
     */
    public void unread(byte[] b, int off, int len) {
        if (len <= 0) {
            return;
        }
        int avail = pushbackLength();
        // New bytes go before the pending ones: with "cd" pending, unread "ab" gives "abcd".
        byte[] next = new byte[len + avail];
        System.arraycopy(b, off, next, 0, len);
        System.arraycopy(pushback, pushbackPos, next, len, avail);
        pushback = next;
        pushbackPos = 0;
        // Lowered so the bytes are counted once more when read again.
        count -= len;
    }

    public void unread(byte[] b) {
        unread(b, 0, b.length);
    }

    /**
     * Whether bytes can be read without waiting.
     */
    public boolean hasBufferedData() throws IOException {
        // Pushed-back bytes count too. False does not mean the stream has ended.
        return available() > 0;
    }

    /**
     * Drops the bytes pushed back and not yet read again.
     */
    public void flush() throws IOException {
        // The underlying stream and any mark are left as they are.
        pushback = new byte[0];
        pushbackPos = 0;
    }

    /**
     * Starts recording what is read, so reset can return to this position.
     */
    public void markPosition() {
        // Replaces any earlier mark. Everything read from here on, pushed-back bytes included, is
        // copied until reset.
        marked = new ByteArrayOutputStream();
    }

    /**
     * Returns to the position of the last markPosition: everything read since is read again.
     */
    @Override
    public void reset() throws IOException {
        if (marked == null) {
            throw new IOException("No position marked");
        }
        byte[] again = marked.toByteArray();
        // The mark is cleared first, so the bytes read again are not copied a second time.
        marked = null;
        unread(again, 0, again.length);
    }

    /**
     * Reads exactly len bytes, or throws EOFException.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Short reads are repeated until len bytes have arrived.
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Reads up to len bytes, stopping after a line feed, so a line always starts a block.
     * Returns -1 at the end of the stream.
     */
    public int readBlock(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // Read one byte at a time, so nothing after the LF is consumed.
            int c = read();
            if (c < 0) {
                // Bytes already taken are returned first. The next call gives -1.
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
            if (c == '\n') {
                break;
            }
        }
        return n;
    }

    /**
     * Starts a new message: the raw size of the next header block is counted from here.
     */
    public void beginMessage() {
        // Only the counter restarts. Pushed-back bytes and the mark stay.
        count = 0;
    }

    /**
     * Reads a line without its line end, each byte as one char. Returns null at the end of the
     * stream.
     */
    @Override
    public String readRawLine() {
        try {
            StringBuilder line = new StringBuilder(80);
            int c;
            while ((c = read()) >= 0) {
                if (c == '\n') {
                    int len = line.length();
                    if (len > 0 && line.charAt(len - 1) == '\r') {
                        line.setLength(len - 1);
                    }
                    return line.toString();
                }
                line.append((char) c);
            }
            // A last line without LF is still returned. Null comes only when nothing was read.
            return line.length() > 0 ? line.toString() : null;
        } catch (IOException e) {
            // This method declares no IOException, so the exception is rethrown unchecked and
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a line, decoding UTF-8 byte sequences in it.
     */
    @Override
    public String readLine() throws IOException {
        String line = readRawLine();
        return line != null ? unescape(line) : null;
    }

    /**
     * Pushes a line back, to be read again by the next readLine.
     */
    @Override
    public void writeLine(String s) {
        // CRLF is added so the next readLine returns exactly s. A char above 0xff makes the line
        // UTF-8, which readLine decodes back.
        byte[] b = toBytes(s + "\r\n");
        unread(b, 0, b.length);
    }

    /**
     * Reads an HTTP header block: the first line (blank lines before it are skipped), the fields,
     * and the empty line that ends it. Throws EOFException when the stream ends first.
     */
    public HttpFields readHeaders() throws IOException {
        // Measured from the count at the start, so the size covers only this block, even without
        // beginMessage.
        long start = count;
        HttpFields fields = new HttpFields();
        fields.read(this);
        fields.setRawSize(count - start);
        return fields;
    }

    /**
     * Text to bytes, one byte per char when every char fits, otherwise as UTF-8.
     */
    public static byte[] toBytes(String s) {
        for (int i = 0; i < s.length(); i++) {
            // One char above 0xff makes the whole string UTF-8, so Latin-1 chars in it take two
            // bytes: "é€" gives 5 bytes.
            if (s.charAt(i) > 0xff) {
                return s.getBytes(StandardCharsets.UTF_8);
            }
        }
        return s.getBytes(LATIN1);
    }

    /**
     * Bytes to text, one char per byte.
     */
    public static String bytesToString(byte[] b) {
        return new String(b, LATIN1);
    }

    /**
     * Reinterprets a line read one char per byte in the given charset.
     */
    public static String decode(String s, String charset) {
        // Charset.forName throws for an unknown or illegal charset name.
        return new String(s.getBytes(LATIN1), Charset.forName(charset));
    }

    /**
     * Decodes a raw line (one char per byte) as UTF-8 when it holds valid UTF-8 sequences, and
     * returns it unchanged otherwise.
     */
    public static String unescape(String s) {
        boolean high = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A char above 0xff means the text is already decoded, not one char per byte.
            if (c > 0xff) {
                return s;
            }
            if (c >= 0x80) {
                high = true;
            }
        }
        // Text without high chars is the same in Latin-1 and UTF-8.
        if (!high) {
            return s;
        }
        try {
            // REPORT makes a malformed sequence fail instead of becoming U+FFFD: raw "Ã©" (bytes
            // C3 A9) gives "é", while a lone byte E9 stays "é".
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(s.getBytes(LATIN1))).toString();
        } catch (CharacterCodingException e) {
            return s;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass undeclared. The return type only lets
        // callers write "throw".
        throw (T) thrown;
    }
}
