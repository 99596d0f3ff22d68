/*
 * HTTP/2 stream connection for one repeated request, kept in its session's streams map under
 * index. Closing it unregisters that entry and wakes every thread waiting on the map.
 */
package com.xk72.charles.repeat;

import com.app.proxy.CloseHandler;
import com.app.proxy.ProxyEvent;
import com.xk72.proxy.http2.Http2StreamConnection;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.ProxyEventListener;

final class RepeatExchange extends Http2StreamConnection {
    private int index;
    private RepeatHttp2Session session;

    RepeatExchange(RepeatHttp2Session session, CloseHandler closeHandler, ProxyEvent pe, boolean protocolUpgrade, Http2InputStream input, Http2OutputStream output,
                   ProxyEventListener transactionWriter, int index) {
        super(closeHandler, pe, false, input, output, null);
        this.session = session;
        this.index = index;
    }

    @Override
    public final void close() throws java.io.IOException {
        super.close();
        // Holds the map's monitor so removal and notifyAll happen together; notifyAll without this
        // lock would throw IllegalMonitorStateException.
        synchronized (this.session.streams) {
            this.session.streams.remove(Integer.valueOf(this.index));
            this.session.streams.notifyAll();
        }
    }
}
