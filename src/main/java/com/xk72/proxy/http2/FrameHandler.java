/*
 * Reads frames from one endpoint in a loop until the reader returns null or throws, then
 * dispatches each frame by type. DATA goes to the stream that the StreamProvider finds.
 * Header-block frames are assembled by the endpoint's header table and handed to the input stream
 * or to a newly registered push stream. RST_STREAM resets both sides of a stream. SETTINGS, GOAWAY
 * and any unhandled type are forwarded to the peer, and WINDOW_UPDATE adjusts the endpoint's
 * pending window and either the peer's connection window or a stream's output. However the loop
 * ends, the peer gets a GOAWAY if it has no last stream id yet, and the endpoint is cancelled.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main loop in which frames are read and parsed; processing is then handed off
 * to the stream handler threads.
 */
public class FrameHandler implements Runnable {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http2.Http2ProxyHandler.FrameHandler");
    
    /**
     * True when frames are read from the server side; only then does adjustSettings rewrite
     * incoming SETTINGS frames.
     */
    private final boolean server;
    
    /**
     * Side frames are read from; its header table, settings, last peer stream id and pending
     * window are updated here.
     */
    private final Http2EndPoint endPoint;
    /**
     * Side frames are forwarded to; it also receives settings, connection window and last stream
     * id updates.
     */
    private final Http2EndPoint peer;
    
    private final StreamProvider streams;
    
    private final FrameSource frameReader;
    
    /**
     * Set only when the loop stops on an IOException other than EOFException; stays null on a
     * normal end or a runtime error.
     */
    private IOException failure;
    
    public FrameHandler(boolean server, Http2EndPoint endPoint, Http2EndPoint peer, StreamProvider streams, FrameSource frameReader) {
        this.server = server;
        this.endPoint = endPoint;
        this.peer = peer;
        this.streams = streams;
        this.frameReader = frameReader;
    }
    
    @Override
    public void run() {
        try {
            Frame f;
            // Scratch buffer handed to every readFrame call and reused for the whole loop.
            byte[] intBuf = new byte[16];
            // Receive time of the first frame of a header block still being assembled; -1 means no
            // block is pending, so the opening frame's time is kept across its CONTINUATION
            // frames.
            long timestamp = -1;
            // A null frame ends the loop normally; the finally block still runs.
            while ((f = this.frameReader.readFrame(endPoint, intBuf)) != null) {
                logFrame(f, endPoint);
                
                switch (f.getType()) {
                    case DATA:
                        // A missing stream is only logged, so late DATA for a finished stream does
                        // not stop the connection.
                        StreamController out = streams.getStream(f.getStreamId());
                        if (out != null) {
                            // A write failure on one stream is logged and the loop goes on, so one
                            // broken stream does not end the others.
                            try {
                                out.writeFrame(f);
                            } catch (IOException e) {
                                LOG.log(Level.INFO, endPoint + " frame handler error writing to stream handler", e);
                            }
                        } else {
                            LOG.log(Level.INFO, endPoint + " sent " + f.getType() + " frame for defunct stream " + f.getStreamId());
                        }
                        break;

                    case RST_STREAM:
                        // The error code is the 4-byte word right after the 9-byte frame header.
                        int statusCode = Frame.readInt(f.getBytes(), 9);
                        // Both the input and output controllers of the stream are reset with the
                        // same code; either may be absent.
                        StreamController in = streams.getStream(f.getStreamId());
                        if (in != null) {
                            in.resetInput(statusCode);
                        }
                        out = streams.getOutput(f.getStreamId());
                        if (out != null) {
                            out.resetStream(statusCode);
                        }
                        break;

                    case HEADERS:
                    case PUSH_PROMISE:
                    case CONTINUATION:
                        if (timestamp < 0) {
                            timestamp = f.getTimestamp();
                        }
                        // addFrame returns null until the frame carrying END_HEADERS completes the
                        // block, so only that last frame reaches the code below.
                        Http2Fields fields = endPoint.headerTable.addFrame(f);
                        if (fields != null) {
                            fields.setReceiveTime(timestamp);
                            // Cleared so the next header block takes the time of its own first
                            // frame.
                            timestamp = -1;

                            if (endPoint.headerTable.isPushPromise()) {
                                // For a push promise, a stream is registered for the promised id
                                // and the decoded headers are written to its output as a complete
                                // set.
                                streams.getStreamPair(f.getStreamId(), endPoint.headerTable.getPromisedStreamId()).writeHeaders(fields, true);
                            } else {
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, new StringBuilder().append("Parsed  ").append(endPoint).append(" header ").append(f.getStreamId()).append(" '").append(fields.getDisplayString()).append("'").toString());
                                }

                                StreamController out2 = streams.getInput(f.getStreamId());
                                if (out2 != null) {
                                    out2.writeHeaders(fields, endPoint.headerTable.isEndHeaders());
                                } else {
                                    LOG.log(Level.INFO, endPoint + " sent " + f.getType() + " frame for defunct stream " + f.getStreamId());
                                }
                            }
                        }
                        break;

                    case SETTINGS:
                        // Server frames may come back as a new copy with push disabled; the
                        // returned frame is the one applied and forwarded.
                        f = adjustSettings(f);
                        
                        // only non-ack settings are applied; every settings frame is forwarded
                        if (!f.hasFlag((byte) 1)) { // ACK
                            // Both sides apply the same, possibly rewritten, frame.
                            peer.applyPeerSettings(f);
                            endPoint.applySettings(f);
                        }
                        
                        peer.sendFrame(f);
                        break;
                        
                    case GOAWAY:
                        // statusCode is reused here to hold the last stream id, read from the
                        // first payload word after the 9-byte header.
                        statusCode = Frame.readStreamId(f.getBytes(), 9);
                        // The endpoint records the id before forwarding and the peer afterwards;
                        // once the peer has an id, the finally block does not send a second
                        // GOAWAY.
                        endPoint.setLastPeerStreamId(statusCode);
                        peer.sendFrame(f);
                        peer.setLastStreamId(statusCode);
                        break;
                        
                    case WINDOW_UPDATE:
                        int id = f.getStreamId();
                        // The window increment is read with readStreamId from the first payload
                        // word.
                        int value = Frame.readStreamId(f.getBytes(), 9);
                        if (id == 0) {
                            // adjust window size of connection
                            int delta = endPoint.adjustPendingWindow(value);
                            peer.setConnectionWindowSize(delta);
                        } else {
                            // adjust window size of stream
                            out = streams.getOutput(id);
                            if (out != null) {
                                out.windowUpdate(value);
                                endPoint.adjustPendingWindow(0);
                            }
                        }
                        break;
                        
                    default:
                        // Any other type, e.g. PING or PRIORITY, is forwarded unchanged.
                        peer.sendFrame(f);
                        break;
                }
            }
        } catch (EOFException e) {
            // no more data
            LOG.log(Level.FINE, endPoint + " frame handler ended");
        } catch (IOException e) {
            // Kept for getFailure; EOFException is caught first, so a plain end of input leaves
            // this null.
            failure = e;
            LOG.log(Level.INFO, endPoint + " frame handler error", e);
        } catch (RuntimeException e) {
            // Runtime errors are logged but not stored, so getFailure stays null for them.
            LOG.log(Level.INFO, endPoint + " frame handler runtime error", e);
        } finally {
            // A GOAWAY is made up here only when the peer has no last stream id yet, i.e. none was
            // forwarded from this endpoint during the loop.
            if (peer.getLastStreamId() < 0) {
                // tell the peer that the connection is going away
                int count = streams.getActiveCount();

                // go away frame
                byte[] goAway = new byte[8];
                // The active stream count fills the last-stream-id slot; with 3 active streams the
                // frame carries 3.
                Frame.writeStreamId(goAway, 0, count);
                Frame.writeInt(goAway, 4, 0); // NO_ERROR

                try {
                    // Sent on stream 0 with no flags, since GOAWAY is connection-level.
                    peer.sendFrame(new Frame(Frame.Type.GOAWAY, (byte) 0, 0, goAway, 0, goAway.length));
                } catch (Exception fx) {
                    // ignored, the connection is closing anyway
                }
            }
            
            // Runs on every exit path, after the GOAWAY attempt.
            endPoint.cancel();
        }
    }
    
    /**
     * Scans the SETTINGS payload for id 2 and returns the original frame only if the value there
     * is already 0; otherwise it returns a longer copy.
     */
    private Frame adjustSettings(Frame f) {
        // non-ack settings frames read from the server get SETTINGS_ENABLE_PUSH set to 0
        if (server && !f.hasFlag((byte) 1)) { // ACK
            byte[] b = f.getBytes();
            int index = 9;
            // Each setting is a 2-byte id followed by a 4-byte value; a trailing fragment shorter
            // than 6 bytes is not read.
            while (index + 6 <= b.length) {
                // The two post-increments move index past the id, so it now points at the value.
                int id = ((b[index++] & 0xff) << 8) + (b[index++] & 0xff);
                int value = Frame.readInt(b, index);
                if (id == 2 /* enable push */) {
                    if (value == 0) {
                        // already disabled, we are good
                        return f;
                    }

                    // set it to zero in place
                    Frame.writeInt(b, index, 0);
                    break;
                } else {
                    // Skips the 4-byte value of a setting that is not enable push.
                    index += 4;
                }
            }

            // append enable push = 0
            byte[] copy = new byte[b.length + 6];
            // The copy has 6 spare bytes at the end for one more id and value.
            System.arraycopy(b, 0, copy, 0, b.length);

            // new id and value
            Frame.writeShort(copy, copy.length - 6, (short) 0x02);
            Frame.writeInt(copy, copy.length - 4, 0);

            // adjust length
            int length = copy.length - 9;
            // Length is written big-endian into the 3-byte length field; e.g. a 21-byte frame with
            // two settings becomes 27 bytes with length 18, i.e. 0x00, 0x00, 0x12.
            copy[0] = (byte) (length >>> 16);
            copy[1] = (byte) (length >>> 8);
            copy[2] = (byte) length;

            // done
            return new Frame(copy);
        } else {
            return f;
        }
    }
    
    /**
     * Builds a one-line summary only when FINE is enabled, reading type-specific fields at fixed
     * offsets after the 9-byte header; unlisted types fall back to type and stream id.
     */
    private static void logFrame(Frame frame, Http2EndPoint endPoint) {
        if (LOG.isLoggable(Level.FINE)) {
            String details = null;
            switch (frame.getType()) {
                case DATA:
                    details = endPoint + " data stream: " + frame.getStreamId() + " size: " + frame.getPayloadLength();
                    if (frame.hasFlag((byte) 1)) { // END_STREAM
                        details += " END";
                    }
                    if (frame.hasFlag((byte) 8)) { // PADDED
                        details += " with " + (0xff & frame.getBytes()[0]) + " bytes of padding";
                    }
                    break;
                case HEADERS:
                    details = endPoint + " headers " + frame.getStreamId();
                    if (frame.hasFlag((byte) 1)) { // END_STREAM
                        details += " END";
                    }
                    if (!frame.hasFlag((byte) 4)) { // END_HEADERS
                        details += " cont...";
                    }
                    if (frame.hasFlag((byte) 8)) { // PADDED
                        details += " with " + (0xff & frame.getBytes()[0]) + " bytes of padding";
                    }
                    break;
                case RST_STREAM:
                    details = endPoint + " reset stream " + frame.getStreamId() + " with error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 9));
                    break;
                case SETTINGS:
                    details = endPoint + " settings " + frame.getStreamId();
                    if (frame.hasFlag((byte) 1)) { // ACK
                        details += " ack";
                    }
                    break;
                case PING:
                    if (frame.hasFlag((byte) 1)) { // ACK
                        details = endPoint + " ping response";
                    } else {
                        details = endPoint + " ping";
                    }
                    break;
                case GOAWAY:
                    // Last stream id at offset 9, error code at offset 13.
                    details = endPoint + " go away with lastStreamId " + Frame.readStreamId(frame.getBytes(), 9) + " and error code 0x" + Integer.toHexString(Frame.readInt(frame.getBytes(), 13));
                    break;
                case PUSH_PROMISE:
                    // When PADDED, the promised stream id sits one byte later, after the pad
                    // length byte.
                    int offset = 9 + (frame.hasFlag((byte) 8) ? 1 : 0);
                    details = endPoint + " promise " + frame.getStreamId() + " for " + Frame.readStreamId(frame.getBytes(), offset);
                    break;
                case WINDOW_UPDATE:
                    details = endPoint + " window update for " + frame.getStreamId() + " " + Frame.readInt(frame.getBytes(), 9);
                    break;
                case CONTINUATION:
                    details = endPoint + " continuation " + frame.getStreamId();
                    if (!frame.hasFlag((byte) 4)) { // END_HEADERS
                        details += " cont...";
                    }
                    break;
                case PRIORITY:
                    // Dependency stream id at offset 9, weight byte at offset 13.
                    details = endPoint + " priority " + frame.getStreamId() + " -> " + Frame.readStreamId(frame.getBytes(), 9) + " weight: " + frame.getBytes()[13];
                    break;
            }
            if (details == null) {
                details = endPoint + " " + frame.getType() + " " + frame.getStreamId();
            }
            LOG.log(Level.FINE, new StringBuilder().append("Receive ").append(details).toString());
        }
    }

    /**
     * Read after run has returned to see whether the loop stopped on an I/O error.
     */
    public final IOException getFailure() {
        return failure;
    }
    
}
