/*
 * Holds the stream connection, input and output of one opened HTTP/2 stream, as returned by
 * RepeatHttp2Session.openStream in RepeatBase.repeatOnce, which reads them for the relay and calls
 * release afterwards. Also offers static helpers that turn hex text into values.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http2.Http2StreamConnection;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;

public class HexParser {
    private Http2StreamConnection exchange;
    private Http2InputStream context;
    private Http2OutputStream outputStream;

    public HexParser(Http2StreamConnection exchange, Http2InputStream context, Http2OutputStream outputStream) {
        this.exchange = exchange;
        this.context = context;
        this.outputStream = outputStream;
    }

    public final Http2StreamConnection getExchange() {
        return this.exchange;
    }

    public final Http2InputStream getContext() {
        return this.context;
    }

    public final Http2OutputStream getOutputStream() {
        return this.outputStream;
    }

    public final void release() throws java.io.IOException {
        // Closes the stream connection before its output stream.
        this.exchange.close();
        this.outputStream.close();
    }

    public HexParser() {
    }

    /**
     * Reads the first two characters as the high and low nibble, e.g. "7F" gives 7*16+15 = 127;
     * later characters are ignored, and fewer than two throw StringIndexOutOfBoundsException.
     */
    public static int parseHexByte(String hex) {
        return (hexDigitValue(hex.charAt(0)) << 4) + hexDigitValue(hex.charAt(1));
    }

    public static int hexDigitValue(char digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        } else if (digit >= 'a' && digit <= 'f') {
            return digit - 'a' + 0xA;
        } else if (digit >= 'A' && digit <= 'F') {
            return digit - 'A' + 0xA;
        }
        // Any non-hex character yields 0, so "zz" parses to 0 rather than failing.
        return 0;
    }
}
