package com.xk72.proxy.relay;

import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the remote server's response stream to the client and passes each
 * copied chunk on to the handler.
 */
public class ResponseCopier extends StreamCopier
{
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.server.ResponseStreamCopier");
    private final ProxyConnector handler;
    private final ProxyEvent event;

    public ResponseCopier(InputStream source, OutputStream target, ProxyConnector handler, ProxyEvent event)
    {
        super(source, target);
        this.handler = handler;
        this.event = event;
    }

    /**
     * Called once per chunk copied to the client; a forwarding failure is only logged, so the copy
     * to the client goes on.
     */
    @Override
    protected void onData(byte[] buffer, int length, int total)
    {
        // total is the running byte count, which is the size recorded.
        event.setResponseSize(total);
        try
        {
            handler.fireReceivingResponseBody(event, buffer, length);
        }
        catch (ProxyException e)
        {
            logger.log(Level.WARNING, e.toString(), e);
        }
    }
}
