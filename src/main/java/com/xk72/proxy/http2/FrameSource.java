/*
 * Reads the next frame for an endpoint, using the supplied scratch buffer.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

public interface FrameSource
{
   Frame readFrame(Http2ProxyHandler.Http2EndPoint endPoint, byte[] buffer) throws IOException;
}
