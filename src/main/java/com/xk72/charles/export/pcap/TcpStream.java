/*
 * Reassembles both directions of one TCP connection and replays them through the HTTP proxy code,
 * so each request and response pair is recorded into a Session. populateSession first unwraps each
 * packet's sequence number into streamOffset and requires a SYN and payload in both directions. It
 * then copies payloads into request and response buffers placed relative to each SYN. An HttpRelay
 * reads the buffers back as client and server data while factory listeners record transactions,
 * and packet timestamps looked up by byte position give each transaction's times. Packets must be
 * added before populateSession is called.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufSupport;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.app.proxy.ClientConnectionStandalone;
import com.app.proxy.ProxyEvent;
import com.app.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpRelay;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;
import com.xk72.proxy.http.HttpProxyFactory;
import com.xk72.proxy.io.HttpRequestWriter;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.MeteredInputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a set of inbound and outbound packets which are (hopefully) all parts of the same TCP stream.
 */
final class TcpStream {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.TCPStream");

    /**
     * outbound holds packets sent from key's source and inbound holds the replies. Both stay in
     * the order added, which decides which SYN sets the base and which packet a timestamp lookup
     * finds.
     */
    private final StreamKey key;
    private final List<TcpPacket> outbound = new ArrayList<TcpPacket>();
    private final List<TcpPacket> inbound = new ArrayList<TcpPacket>();

    public TcpStream(StreamKey key) {
        this.key = key;
    }

    /**
     * Finds the first packet whose payload extends past the given stream offset.
     */
    private static TcpPacket findPacketAt(List<TcpPacket> packets, long streamOffset) {
        // Returns the first packet in list order whose data ends past the offset, which need not
        // contain it: with packets at 101 and 151 of 50 bytes each, offset 160 skips the first
        // (ends 151) and returns the second (ends 201).
        for (TcpPacket packet : packets) {
            if (packet.streamOffset + packet.payload.length > streamOffset) {
                return packet;
            }
        }
        return null;
    }

    /**
     * Null when no packet reaches the offset, e.g. past the end of the data; callers pass that
     * null on as the event time.
     */
    private static Date timeAt(List<TcpPacket> packets, long streamOffset) {
        TcpPacket packet = findPacketAt(packets, streamOffset);
        if (packet != null) {
            return new Date(packet.timestamp);
        }
        return null;
    }

    /**
     * Returns false and adds nothing when a direction lacks a SYN or any payload, or when a span
     * doesn't fit an int; otherwise returns true, even if a transaction failed partway.
     */
    public final boolean populateSession(Session session) {
        boolean finer = logger.isLoggable(Level.FINE);

        Long minOutSeq = null, maxOutSeq = null, minInSeq = null, maxInSeq = null;
        boolean outSyn = false, inSyn = false;

        // Each direction has its own sequence space, so each gets its own unwrapper.
        SequenceUnwrapper outUnwrapper = new SequenceUnwrapper();
        for (TcpPacket packet : outbound) {
            long streamOffset = outUnwrapper.unwrap(packet.sequenceNumber);
            packet.streamOffset = streamOffset;
            if (packet.syn) {
                if (finer)
                    logger.fine("Out #" + packet.sequenceNumber + " SYN");
                outSyn = true;
                // If several packets carry SYN, the last one in list order sets the base.
                minOutSeq = streamOffset;
            }
            if (packet.payload != null) {
                if (finer)
                    logger.fine("Out #" + packet.sequenceNumber + " payload " + packet.payload.length);
                // Tracks the end of the furthest payload: a packet at 1001 with 100 bytes sets
                // 1101.
                if (maxOutSeq == null || streamOffset + packet.payload.length > maxOutSeq) maxOutSeq = streamOffset + packet.payload.length;
            }
        }
        SequenceUnwrapper inUnwrapper = new SequenceUnwrapper();
        for (TcpPacket packet : inbound) {
            long streamOffset = inUnwrapper.unwrap(packet.sequenceNumber);
            packet.streamOffset = streamOffset;
            if (packet.syn) {
                if (finer)
                    logger.fine("In #" + packet.sequenceNumber + " SYN");
                inSyn = true;
                minInSeq = streamOffset;
            }
            if (packet.payload != null) {
                if (finer)
                    logger.fine("In #" + packet.sequenceNumber + " payload " + packet.payload.length);
                if (maxInSeq == null || streamOffset + packet.payload.length > maxInSeq) maxInSeq = streamOffset + packet.payload.length;
            }
        }
        if (!outSyn || !inSyn || maxOutSeq == null || maxInSeq == null) {
            return false;
        }

        if (finer) {
            logger.fine("Out range: #" + minOutSeq + " -> #" + maxOutSeq);
            logger.fine("In range: #" + minInSeq + " -> #" + maxInSeq);
        }

        long outRange = maxOutSeq - minOutSeq;
        long inRange = maxInSeq - minInSeq;
        // A negative range means every payload ends before the SYN; a span over Integer.MAX_VALUE
        // can't size an array.
        if (outRange < 0 || outRange > Integer.MAX_VALUE || inRange < 0 || inRange > Integer.MAX_VALUE) {
            return false;
        }

        // The buffer is one byte larger than the data because the SYN takes a sequence number: SYN
        // 1000 with 100 bytes at 1001 gives range 101, filling indexes 0 to 99 and leaving one
        // spare byte.
        int estOutLength = (int) outRange;
        int estInLength = (int) inRange;
        if (finer) {
            logger.fine("Out length estimate: " + estOutLength);
            logger.fine("In length estimate: " + estInLength);
        }

        int actualOutLength = 0, actualInLength = 0;
        byte[] request = new byte[estOutLength];
        byte[] response = new byte[estInLength];

        for (TcpPacket packet : outbound) {
            if (packet.payload != null && packet.payload.length > 0) {
                // Minus one because the first data byte follows the SYN, so offset 1001 with SYN
                // 1000 lands at index 0.
                long offset = packet.streamOffset - minOutSeq - 1;
                // Skips segments that start before the SYN's data or would overrun the buffer.
                if (offset < 0 || offset + packet.payload.length > request.length) {
                    continue;
                }
                int pos = (int) offset;
                // Retransmitted or overlapping segments overwrite the same bytes; gaps left by
                // missing segments stay zero.
                System.arraycopy(packet.payload, 0, request, pos, packet.payload.length);
                // The furthest byte written bounds the stream read below, so the spare trailing
                // byte isn't replayed.
                actualOutLength = Math.max(actualOutLength, pos + packet.payload.length);
            }
        }

        for (TcpPacket packet : inbound) {
            if (packet.payload != null && packet.payload.length > 0) {
                long offset = packet.streamOffset - minInSeq - 1;
                if (offset < 0 || offset + packet.payload.length > response.length) {
                    continue;
                }
                int pos = (int) offset;
                System.arraycopy(packet.payload, 0, response, pos, packet.payload.length);
                actualInLength = Math.max(actualInLength, pos + packet.payload.length);
            }
        }

        HttpProxyFactory factory = new HttpProxyFactory();
        SessionProxyListener recorder = new SessionProxyListener(session);
        // Events fired on the factory reach this listener, which records transactions into the
        // session.
        factory.addProxyListener(recorder);

        // The metered streams count bytes consumed, which maps reading progress back to packets
        // for timestamps.
        MeteredInputStream outStream = new MeteredInputStream(new ByteArrayInputStream(request, 0, actualOutLength));
        MeteredInputStream inStream = new MeteredInputStream(new ByteArrayInputStream(response, 0, actualInLength));
        ConnectionInput outConnectionInput = new ConnectionInput(outStream);
        ConnectionInput inConnectionInput = new ConnectionInput(inStream);

        // Counts transactions already read on this connection; every one after the first is marked
        // kept-alive.
        int keepAliveIndex = 0;
        // One pass per request. The loop ends when no further request header can be read, when the
        // relay reports end of stream, or when a failure occurs.
        while (true) {
            ProxyEvent proxyEvent = new ProxyEvent(factory);

            try {
                // Bytes consumed plus one for the SYN give the offset of the next unread request
                // byte: after a 200-byte first request this is SYN + 201, the second request's
                // first byte.
                Date timestamp = timeAt(outbound, minOutSeq + 1 + outStream.getByteCount());
                proxyEvent.setStartTime(timestamp);
                proxyEvent.setRequestBeginTime(timestamp);
                proxyEvent.setClientAddress(key.srcAddress);
                proxyEvent.setClientPort(key.srcPort);
                proxyEvent.setKeptAlive(keepAliveIndex > 0);

                HttpFields requestHeader;
                try {
                    requestHeader = outConnectionInput.readHeaders();
                } catch (EOFException e) {
                    // client didn't send another request
                    return true;
                }
                // Connect is fired only after headers are read, so an empty tail adds no
                // transaction.
                factory.fireTransactionConnect(proxyEvent);

                proxyEvent.setRequestHeader(requestHeader);
                proxyEvent.setMethod(requestHeader.getRequestMethod());
                proxyEvent.setProtocolVersion(requestHeader.getRequestProtocolVersion());

                proxyEvent.setProtocol("http");

                try {
                    // A protocol this call rejects leaves the default port unset.
                    proxyEvent.setDefaultPort(ProtobufSupport.defaultPort(proxyEvent.getProtocol()));
                } catch (UnsupportedProtocolException e) {
                    // ignore
                }

                String requestString = requestHeader.getRequestString();

                // take host/port from the request URL if it is absolute, else from the Host header,
                // else from the stream's destination
                try {
                    // An absolute URL, as a client sends through a proxy, supplies every part;
                    // URL.getPort gives -1 when no port is written.
                    URL url = UrlUtil.parseUrl(requestString);
                    proxyEvent.setProtocol(url.getProtocol());
                    proxyEvent.setHost(url.getHost());
                    proxyEvent.setPort(url.getPort());
                    proxyEvent.setPath(url.getPath());
                    proxyEvent.setQuery(url.getQuery());
                }
                catch(MalformedURLException e) {
                    // An origin-form target such as /index.html is kept whole as the file; a Host
                    // of example.com:8080 gives host example.com and port 8080.
                    proxyEvent.setFile(requestString);
                    String host = requestHeader.getHost();
                    if (host != null) {
                        int sep;
                        if ((sep = host.indexOf(':')) != -1) {
                            proxyEvent.setHost(host.substring(0, sep));
                            // A non-numeric port in the Host header is treated as no port.
                            try {
                                proxyEvent.setPort(Integer.parseInt(host.substring(sep + 1)));
                            } catch (NumberFormatException nfe) {
                                proxyEvent.setPort(-1);
                            }
                        }
                        else {
                            proxyEvent.setHost(host);
                            proxyEvent.setPort(-1);
                        }
                    }
                    else {
                        // With no Host header, the captured destination address and port are used.
                        proxyEvent.setHost(key.dstAddress.getHostAddress());
                        proxyEvent.setPort(key.dstPort);
                    }
                }

                factory.fireReceivedRequestAddress(proxyEvent);
                factory.fireReceivedRequestURL(proxyEvent);
                factory.fireReceivedRequestHeader(proxyEvent);

                proxyEvent.setRemoteAddress(key.dstAddress);
                proxyEvent.setRemotePort(key.dstPort);

                // Both writers go to a NullOutputStream because nothing is forwarded. The relay
                // reads the response from the inbound buffer through this connection and the
                // request body from the outbound one.
                ClientConnectionStandalone clientConnection = new ClientConnectionStandalone(null, null, inConnectionInput, new HttpRequestWriter(new NullOutputStream()));
                HttpRelay relay = new HttpRelay(factory, proxyEvent, outConnectionInput, new HttpRequestWriter(new NullOutputStream()), clientConnection, false, true);
                relay.relayRequestBody(requestHeader, false);
                // The SYN takes one sequence number, so the last byte already read sits at SYN +
                // byte count; that packet marks when the request finished.
                Date requestCompleteTime = timeAt(outbound, minOutSeq + outStream.getByteCount());
                // As with the start time, the extra one for the SYN finds the next unread response
                // byte.
                Date responseBeginTime = timeAt(inbound, minInSeq + 1 + inStream.getByteCount());

                HttpFields responseHeader = relay.readResponseHeader(false);

                boolean eof = relay.relayResponse(requestHeader, responseHeader, false, false);
                // No extra one here, so this finds the packet holding the last response byte read,
                // as for request completion.
                Date responseCompleteTime = timeAt(inbound, minInSeq + inStream.getByteCount());

                proxyEvent.setStartTime(timestamp);
                proxyEvent.setRequestBeginTime(timestamp);
                proxyEvent.setRequestCompleteTime(requestCompleteTime);
                proxyEvent.setResponseBeginTime(responseBeginTime);
                proxyEvent.setEndTime(responseCompleteTime);

                factory.fireTransactionComplete(proxyEvent);

                // End of the response stream stops the loop; otherwise the next request on the
                // same connection is read.
                if (eof)
                    return true;

                keepAliveIndex++;

            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString(), e);
                proxyEvent.setException(e);
                factory.fireTransactionException(proxyEvent);
                return true;
            } catch (ProxyException e) {
                logger.log(Level.WARNING, e.toString(), e);
                proxyEvent.setException(e);
                factory.fireTransactionException(proxyEvent);
                return true;
            }
        }
    }

    public final void addOutbound(TcpPacket packet) {
        outbound.add(packet);
    }

    public final void addInbound(TcpPacket packet) {
        inbound.add(packet);
    }

    public final StreamKey getKey() {
        return key;
    }
}
