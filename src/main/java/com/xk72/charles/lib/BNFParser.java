/*
 * Holds two independent parts that share no state. Instance methods tokenize header-style text
 * with a single `position` cursor. The cursor moves forward as characters are accepted.
 * `readValue` and `peekQuote` are the only places that save and restore it, for lookahead. The
 * static methods read a hello handshake message from a `ConnectionInput` and copy its fields into
 * `ProxySettings` or a `ProxyEvent`. `readHandshakeBody` first assembles the message body across
 * records. Offsets into that body are then bounds-checked with `requireBytes` before each read,
 * and the input is reset in a `finally` block on every exit.
 */
package com.xk72.charles.lib;

import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http.ProxySettings;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.ssl.CipherSuite;
import com.xk72.proxy.ssl.ProxyCredentials;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BNFParser
{
    /**
     * Characters that end a token in readToken and end the trailing run after a closing quote;
     * space and tab are included, so a token never holds linear whitespace.
     */
    private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";
    private String input;
    /**
     * Index of the next unread character; any value at or past input.length() means the text is
     * used up.
     */
    private int position;

    public BNFParser(String data)
    {
        position = 0;
        input = data;
    }

    private boolean isAtEnd()
    {
        if (position >= input.length())
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the next character without consuming it, or -1 at the end; -1 never equals a real
     * char, so callers compare against -1 to detect the end.
     */
    private int peekChar()
    {
        if (position < input.length())
        {
            return input.charAt(position);
        }

        return -1;
    }

    /**
     * Consumes exactly one character and only when it matches; at the end peekChar gives -1, so
     * nothing is consumed.
     */
    private boolean accept(char ch)
    {
        int ch2 = peekChar();

        if (ch2 == ch)
        {
            position++;
            return true;
        }

        return false;
    }

    /**
     * Consumes an optional CRLF, lone CR or lone LF, then a run of spaces and tabs, and returns
     * true only if at least one space or tab was found. A line break with no blank after it is
     * still consumed: "\nx" leaves position on 'x' and returns false, while "\r\n \tx" also ends
     * on 'x' but returns true.
     */
    private boolean skipLinearWhitespace()
    {
        if (accept('\r'))
        {
            accept('\n');
        }
        else
        {
            accept('\n');
        }

        if ((!accept(' ')) && (!accept('\t')))
        {
            return false;
        }

        while ((accept(' ')) || (accept('\t')))
        {
        }

        return true;
    }

    /**
     * Example: "  max-age=5" returns "max-age" and leaves position on '='. When the next character
     * is a separator, nothing is consumed and "" is returned, so callers must consume that
     * separator themselves; only an empty token at end of input throws.
     */
    public final String readToken()
            throws BNFParseEOSException
    {
        skipLinearWhitespace();

        StringBuffer sb = new StringBuffer();

        int i = peekChar();

        while ((i != -1) && (!isSeparator(i)))
        {
            position += 1;
            sb.append((char)i);
            i = peekChar();
        }

        if (sb.length() > 0)
        {
            return sb.toString();
        }
        else if (i == -1)
        {
            throw new BNFParseEOSException();
        }

        return "";
    }

    public final boolean acceptComma()
    {
        skipLinearWhitespace();

        return accept(',');
    }

    /**
     * Looks ahead for a quote after whitespace, then restores position so the lookahead consumes
     * nothing and the chosen branch re-skips the whitespace itself; unquoted values go to
     * readToken.
     */
    public final String readValue()
            throws BNFParseException
    {
        // This local shadows the field, which is why the rest of the method writes this.position
        // explicitly.
        int position = this.position;

        skipLinearWhitespace();

        boolean isQuoted = accept('"');

        this.position = position;

        if (isQuoted)
        {
            skipLinearWhitespace();

            StringBuffer sb = new StringBuffer();

            if (accept('"'))
            {
                int i = peekChar();

                // 34 is the double-quote and 92 the backslash character code. A backslash-quote
                // pair becomes one literal quote, with both characters consumed; a backslash
                // before any other character is kept as is, so "a\"b" (with outer quotes) yields
                // a"b.
                while ((i != -1) && (i != 34))
                {
                    this.position += 1;

                    if ((i == 92) && (peekChar() == 34))
                    {
                        i = 34;
                        this.position += 1;
                    }

                    sb.append((char)i);
                    i = peekChar();
                }

                if (i == 34)
                {
                    this.position += 1;
                }
                else
                {
                    // Reaching end of input before a closing quote is reported as end-of-stream
                    // rather than a syntax error.
                    throw new BNFParseEOSException("quoted-string missing end-quote");
                }

                // Characters directly after the closing quote, up to the next separator, are
                // appended too: input "ab"cd; yields abcd with position on ';'.
                while ((i = peekChar()) != -1 && !isSeparator(i))
                {
                    this.position += 1;
                    sb.append((char)i);
                }

                return sb.toString();
            }
            else if (this.position >= input.length())
            {
                throw new BNFParseEOSException();
            }
            else
            {
                throw new BNFParseException("Quoted string doesn't start with quote");
            }
        }

        return readToken();
    }

    /**
     * Reports whether the next non-blank character is a quote; position is put back either way.
     */
    private boolean peekQuote()
    {
        int position = this.position;

        skipLinearWhitespace();

        boolean result = accept('"');

        this.position = position;

        return result;
    }

    /**
     * Applies the same quoted-string rules as the quoted branch of readValue. It fails with
     * BNFParseEOSException when input is exhausted, or BNFParseException when the next character
     * is not a quote.
     */
    private String readQuotedString()
            throws BNFParseException
    {
        skipLinearWhitespace();

        StringBuffer sb = new StringBuffer();

        if (accept('"'))
        {
            int i = peekChar();

            while ((i != -1) && (i != 34))
            {
                position += 1;

                if ((i == 92) && (peekChar() == 34))
                {
                    i = 34;
                    position += 1;
                }

                sb.append((char)i);
                i = peekChar();
            }

            if (i == 34)
            {
                position += 1;
            }
            else
            {
                throw new BNFParseEOSException("quoted-string missing end-quote");
            }

            while ((i = peekChar()) != -1 && !isSeparator(i))
            {
                position += 1;
                sb.append((char)i);
            }

            return sb.toString();
        }
        else if (position >= input.length())
        {
            throw new BNFParseEOSException();
        }
        else
        {
            throw new BNFParseException("Quoted string doesn't start with quote");
        }
    }

    /**
     * Matching is case-insensitive through acceptToken; whitespace skipped before a failed match
     * stays consumed.
     */
    private void expectLiteral(String literal)
            throws BNFParseException
    {
        if (!acceptToken(literal, false))
        {
            throw new BNFParseException("Literal expected but not found: " + literal);
        }
    }

    private void expectToken(String literal, boolean caseSensitive)
            throws BNFParseException
    {
        if (!acceptToken(literal, false))
        {
            throw new BNFParseException("Literal expected but not found: " + literal);
        }
    }

    /**
     * A prefix match, not a whole-token match: on "no-cache" the literal "no" is accepted and
     * position lands on '-'.
     */
    public final boolean acceptLiteral(String literal)
    {
        return acceptToken(literal, false);
    }

    /**
     * Compares the rest of the input as a prefix (both sides lowercased when caseSensitive is
     * false) and advances by literal.length() on success. The leading whitespace skip is not
     * undone when this returns false.
     */
    private boolean acceptToken(String literal, boolean caseSensitive)
    {
        skipLinearWhitespace();

        boolean result = (!caseSensitive) ?
                input.substring(position).toLowerCase().startsWith(literal.toLowerCase()) :
                input.substring(position).startsWith(literal);

        if (result)
        {
            position += literal.length();
            return true;
        }

        return false;
    }

    private static boolean isSeparator(int ch)
    {
        return SEPARATORS.indexOf(ch) != -1;
    }

    public BNFParser()
    {
    }

    /**
     * Reads a client hello (handshake type 1 in readHandshakeBody) and stores its version as
     * credentials, its cipher suites as certificates and the strings of any 0x10 extension as host
     * names.
     */
    public static void parseHelloMessages(final ConnectionInput input, final ProxySettings settings) throws IOException
    {
        input.markPosition();
        try
        {
            boolean clientHello = true;
            final byte[] msg = readHandshakeBody(input, clientHello);

            int offset = 0;

            // Every fixed read is preceded by requireBytes, so a truncated body raises
            // IllegalStateException("Truncated handshake message") instead of an array index
            // error.
            requireBytes(msg, offset, 2);
            final int major = msg[offset++] & 0xFF;
            final int minor = msg[offset++] & 0xFF;

            settings.setCredentials(ProxyCredentials.of(major, minor));

            // Skip random bytes and session ID
            offset += 32;
            requireBytes(msg, offset, 1);
            // The random is skipped blind, and the requireBytes above then checks that it and the
            // session-ID length byte exist. Example: offset 34 with a length byte of 32 moves to
            // 66, then 67.
            offset += msg[offset] & 0xFF;
            offset++;

            // Cipher specs
            requireBytes(msg, offset, 2);
            // Big-endian 16-bit length: bytes 0x00 0x06 give 6, which yields 3 two-byte cipher
            // suites.
            final int size = ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
            requireBytes(msg, offset, size);
            final CipherSuite[] cert = new CipherSuite[size / 2];

            for (int i = 0; i < cert.length; i++)
            {
                cert[i] = CipherSuite.lookup(msg[offset++] & 0xFF, msg[offset++] & 0xFF);
            }

            settings.setCertificates(cert);

            // Compression methods
            requireBytes(msg, offset, 1);
            // One length byte, then that many compression-method bytes are skipped.
            final int compressionLength = msg[offset++] & 0xFF;
            offset += compressionLength;

            // If this is not the end of the message then we may have some extensions to read
            if (offset != msg.length)
            {
                requireBytes(msg, offset, 2);
                final int extensionsLength = ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
                // The extensions block must end exactly at the end of the body; any other length
                // throws IllegalStateException.
                final int extensionEnd = extensionsLength + offset;

                if (extensionEnd == msg.length)
                {
                    while (offset < extensionEnd)
                    {
                        // Each extension starts with a two-byte type and a two-byte length, and
                        // requireBytes confirms its whole body is present before it is looked at.
                        requireBytes(msg, offset, 4);
                        int type = ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
                        final int elen = ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
                        requireBytes(msg, offset, elen);

                        // Type 0x10 holds a two-byte list length and then entries, each a one-byte
                        // length and that many bytes, decoded with the platform default charset;
                        // entry bytes 03 'a' 'b' 'c' yield "abc".
                        if (type == 0x10)
                        {
                            requireBytes(msg, offset, 2);
                            final int listLength = ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
                            requireBytes(msg, offset, listLength);

                            final int hostnameEnd = offset + listLength;
                            final List<String> hostNames = new ArrayList<String>();

                            while (offset < hostnameEnd)
                            {
                                final int length = msg[offset++] & 0xFF;
                                requireBytes(msg, offset, length);
                                final String hostName = new String(msg, offset, length);

                                offset += length;

                                hostNames.add(hostName);
                            }

                            // Called once for each 0x10 extension found, with the list built from
                            // that extension alone.
                            settings.setHostNames(hostNames);

                        }
                        else
                        {
                            // Extensions of any other type are stepped over by their declared
                            // length.
                            offset += elen;
                        }
                    }
                }
                else
                {
                    throw new IllegalStateException();
                }
            }
        }
        finally
        {
            // Runs on both normal return and exceptions, after the markPosition call at the start.
            input.reset();
        }
    }

    /**
     * Reads a server hello (handshake type 2) and records on the event its protocol name, its
     * single cipher suite name and, when the 0x10 extension lists exactly one entry, that entry as
     * the ALPN protocol.
     */
    public static void parseHelloInfo(final ConnectionInput input, final ProxyEvent event) throws IOException
    {
        input.markPosition();
        try
        {
            final byte[] messages = readHandshakeBody(input, false);
            int offset = 0;

            requireBytes(messages, offset, 2);
            final int major = messages[offset++] & 0xFF;
            final int minor = messages[offset++] & 0xFF;

            final ProxyCredentials credentials = ProxyCredentials.of(major, minor);

            event.setSslProtocol(credentials.getName());

            // Skip random bytes and session ID
            offset += 32;
            requireBytes(messages, offset, 1);
            offset += messages[offset] & 0xFF;
            offset++;

            // Cipher specs
            requireBytes(messages, offset, 3);
            // The three bytes checked are the two cipher-suite bytes read here and the single
            // compression byte stepped over next.
            event.setCipherSuite(CipherSuite.lookup(messages[offset++] & 0xFF, messages[offset++] & 0xFF).getName());

            // Compression method
            offset++;

            // If this is not the end of the message then we may have some extensions to read
            if (offset != messages.length)
            {
                requireBytes(messages, offset, 2);
                final int extensionsLength = ((messages[offset++] & 0xFF) << 8) + (messages[offset++] & 0xFF);
                final int extensionEnd = extensionsLength + offset;

                if (extensionEnd == messages.length)
                {
                    while (offset < extensionEnd)
                    {
                        requireBytes(messages, offset, 4);
                        int type = ((messages[offset++] & 0xFF) << 8) + (messages[offset++] & 0xFF);
                        final int elen = ((messages[offset++] & 0xFF) << 8) + (messages[offset++] & 0xFF);
                        requireBytes(messages, offset, elen);

                        if (type == 16)
                        {
                            requireBytes(messages, offset, 2);
                            final int listLength = ((messages[offset++] & 0xFF) << 8) + (messages[offset++] & 0xFF);
                            requireBytes(messages, offset, listLength);

                            final int hostnameEnd = offset + listLength;
                            final List<String> plist = new ArrayList<String>();

                            while (offset < hostnameEnd)
                            {
                                final int length = messages[offset++] & 0xFF;
                                requireBytes(messages, offset, length);
                                final String protocol = new String(messages, offset, length);

                                offset += length;

                                plist.add(protocol);
                            }

                            // Zero entries or several entries leave the ALPN protocol unset.
                            if (plist.size() == 1)
                            {
                                event.setAlpnProtocol(plist.get(0));
                            }
                        }
                        else
                        {
                            offset += elen;
                        }
                    }
                }
                else
                {
                    throw new IllegalStateException();
                }
            }
        }
        finally
        {
            input.reset();
        }
    }


    /**
     * Written as offset > data.length - count so that offset + count cannot overflow. Example:
     * length 10, offset 8, count 3 gives 8 > 7 and throws, while count 2 passes.
     */
    private static void requireBytes(final byte[] data, final int offset, final int count)
    {
        if (offset < 0 || count < 0 || offset > data.length - count)
        {
            throw new IllegalStateException("Truncated handshake message");
        }
    }

    /**
     * Reads a 9-byte header: content type (byte 0), two bytes that are not examined, the two-byte
     * record length, the handshake type and a 24-bit message length. It then returns exactly
     * msgSize body bytes, continuing into following records when the first is too short.
     */
    private static byte[] readHandshakeBody(final ConnectionInput input, final boolean isClientHello) throws IOException
    {
        final byte[] buffer = new byte[9];
        input.readFully(buffer, 0, buffer.length);

        int contentType = buffer[0];

        if (!(contentType == 22))
        {
            throw new IllegalStateException("Stream did not contain handshake record");
        }

        final int recordSize = ((buffer[3] & 0xFF) << 8) + (buffer[4] & 0xFF);

        // The record must at least hold the 4-byte message header (type plus 3 length bytes) that
        // is counted in recordSize.
        if (recordSize < 4)
        {
            throw new IllegalStateException("Stream did not contain handshake record");
        }

        final int hellomsg = isClientHello ? 1 : 2;

        if (!(buffer[5] == hellomsg))
        {
            throw new IllegalStateException("Stream did not contain correct hello message record");
        }

        final int msgSize = ((buffer[6] & 0xFF) << 16) + ((buffer[7] & 0xFF) << 8) + (buffer[8] & 0xFF);

        int toRead = msgSize;
        int offset = 0;

        // Body bytes available in the current record, i.e. the record length minus the 4
        // message-header bytes already read.
        int readLen = recordSize - 4;

        final byte[] data = new byte[msgSize];

        // Example: msgSize 300 and recordSize 204 give readLen 200; the loop reads 200, leaving
        // toRead 100, and then takes the next record's length (say 150). Since 100 is not greater
        // than 150, the final readFully takes the remaining 100.
        while (toRead > readLen)
        {
            if (contentType == 22)
            {
                input.readFully(data, offset, readLen);
                offset += readLen;
                toRead -= readLen;
            }
            else
            {
                // Records whose type is not 22 are skipped without reducing toRead.
                input.skip(readLen);
            }

            // Each following record header is 5 bytes read one at a time: type, two ignored bytes,
            // then a big-endian 16-bit length.
            contentType = input.read();

            if (contentType < 0)
            {
                throw new EOFException();
            }

            input.read();
            input.read();

            readLen = ((input.read() & 0xFF) << 8) + (input.read() & 0xFF);
        }

        // Takes only the bytes still needed; anything left in the current record is not read here.
        input.readFully(data, offset, toRead);

        return data;
    }

    /**
     * The text does not match the expected syntax.
     */
    public static class BNFParseException extends Exception
    {
        public BNFParseException()
        {
        }

        public BNFParseException(String message)
        {
            super(message);
        }
    }

    /**
     * The text ended where more was expected.
     */
    public static class BNFParseEOSException extends BNFParseException
    {
        public BNFParseEOSException()
        {
        }

        public BNFParseEOSException(String message)
        {
            super(message);
        }
    }
}
