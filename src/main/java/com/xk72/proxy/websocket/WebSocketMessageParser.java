/*
 * Reassembles WebSocket messages from a byte stream that arrives in arbitrary chunks. receive
 * appends bytes to a growable buffer, then drain repeatedly cuts one complete frame off its front,
 * unmasks it, and either reports a control frame at once or gathers data fragments until a FIN bit
 * ends the message. Data payloads pass through two compressor chains chosen by direction at
 * construction: one runs per frame, the other over the joined message, and the resulting reserved
 * bits decide the reported type. Buffer, fragment stream, opcode, reserved bits and start time
 * persist between calls, so bytes must be fed in stream order. A parse exception disables the
 * parser permanently and tells the listener to close.
 */
package com.xk72.proxy.websocket;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/* *
 * Interprets frames of a WebSocket stream.
 */
public final class WebSocketMessageParser {
    private static final Logger log = Logger.getLogger("com.xk72.proxy.websocket.WebSocketMessageParser");

    private final WebSocketMessage.Source source;
    /**
     * Applied in array order to each data frame's payload before fragments are joined.
     */
    private final FrameCompressor[] frameExtensions;
    /**
     * Applied in array order to the joined payload of a finished data message.
     */
    private final FrameCompressor[] messageExtensions;
    private final WebSocketListener listener;

    /**
     * Holds bytes not yet consumed as whole frames; only the first bufferedLength entries are
     * meaningful.
     */
    private byte[] buffer = new byte[1024];
    private int bufferedLength = 0;
    /**
     * Cleared permanently after the first parse error, after which receive ignores all later
     * input.
     */
    private boolean active = true;

    /**
     * Collects the decoded payloads of the data frames of the message in progress.
     */
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    /**
     * Opcode of the first frame of the open message, or -1 when none is open; continuation frames
     * (opcode 0) leave it unchanged.
     */
    private int fragmentOpcode = -1;
    /**
     * Flags of that first frame after the frame chain, later used to decode and type the whole
     * message.
     */
    private int fragmentRsv = 0;
    /**
     * Time the current message's bytes were first seen; cleared once a data message is dispatched.
     */
    private Date messageStart;

    public WebSocketMessageParser(final WebSocketMessage.Source source, final WebSocketExtension[] extensions, final WebSocketListener listener) {
        this.source = source;
        // Client-sourced streams take encoders and request decoders; every other source takes
        // decoders and response decoders.
        if (source == WebSocketMessage.Source.CLIENT) {
            this.frameExtensions = clientFrameExtensions(extensions);
            this.messageExtensions = clientMessageExtensions(extensions);
        } else {
            this.frameExtensions = serverFrameExtensions(extensions);
            this.messageExtensions = serverMessageExtensions(extensions);
        }
        this.listener = listener;
    }

    public final void receive(final byte[] data, final int offset, final int length) {
        if (!active) {
            // Do not attempt to parse any further data if there is an error in the stream parsing.
            return;
        }

        try {
            // Copy any new data into the buffer.
            appendBytes(data, offset, length);

            // Drain the buffer as far as we can.
            drain();
        } catch (final RuntimeException e) {
            log.log(Level.WARNING, "Error parsing WebSocket message", e);

            // The buffer is released; the active check above keeps later calls from touching it.
            active = false;
            buffer = null;
            bufferedLength = 0;
            // The listener learns of closure even though no close frame was parsed.
            listener.onClose();
        }
    }

    private void appendBytes(final byte[] data, final int offset, final int length) {
        // Expand the buffer if required.
        if ((length + bufferedLength) > buffer.length) {
            // Grows to at least double, e.g. 900 buffered plus 300 new in a 1024 buffer gives
            // max(1200, 2048) = 2048.
            final byte[] newbuffer = new byte[Math.max(length + bufferedLength, buffer.length << 1)];
            System.arraycopy(buffer, 0, newbuffer, 0, bufferedLength);
            buffer = newbuffer;
        }

        // Copy new bytes into the buffer.
        System.arraycopy(data, offset, buffer, bufferedLength, length);
        bufferedLength += length;
    }

    /**
     * Consumes every complete frame at the front of the buffer and returns as soon as a header or
     * payload is only partly buffered; leftover bytes wait for the next receive.
     */
    private void drain() {
        // One timestamp serves every frame parsed in this call; control frames use it as both
        // start and end.
        final Date timestamp = new Date();
        // Only the first call of a message sets the start, so a message spread over several
        // receive calls keeps its earliest time.
        if (messageStart == null) {
            messageStart = timestamp;
        }
        while (true) {
            if (bufferedLength < 2) {
                return;
            }

            // Check the buffered length against the header and payload lengths.
            int headerLength = 2;
            // The low seven bits of the second byte give the length; 126 and 127 signal 16-bit and
            // 64-bit extended lengths.
            int payloadLength = (buffer[1] & 0x7F);
            if (payloadLength == 126) {
                    headerLength += 2;
                if (bufferedLength < 4) {
                    return;
                }
                // Big-endian 16-bit length; for example, bytes 0x01 0x2C give 300.
                payloadLength = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
            } else if (payloadLength == 127) {
                headerLength += 8;
                if (bufferedLength < 10) {
                    return;
                }
                // The 64-bit length is read as two 32-bit halves, and only a zero high half with a
                // low half from 0 to 10 MiB passes, so the length fits an int.
                final int mostSignificantLength = ((buffer[2] & 0xFF) << 24) + ((buffer[3] & 0xFF) << 16) + ((buffer[4] & 0xFF) << 8) + (buffer[5] & 0xFF);
                payloadLength = ((buffer[6] & 0xFF) << 24) + ((buffer[7] & 0xFF) << 16) + ((buffer[8] & 0xFF) << 8) + (buffer[9] & 0xFF);
                if ((mostSignificantLength != 0) || (payloadLength < 0) || (payloadLength > 10 * 1024 * 1024)) {
                    throw new IllegalStateException("WebSocket message payload exceeded maximum size.");
                }
            }
            // The mask bit adds a four-byte key after the length fields.
            final boolean masked = ((buffer[1] & 0x80) != 0);
            if (masked) {
                headerLength += 4;
            }
            // For example, a masked frame with a 5-byte payload needs 2 + 4 + 5 = 11 buffered
            // bytes.
            final int messageLength = headerLength + payloadLength;
            if (bufferedLength < messageLength) {
                return;
            }

            try {
                // Unmask the payload if necessary.
                if (masked) {
                    final int maskOffset = headerLength - 4;
                    for (int i = 0; i < payloadLength; ++i) {
                        // Each payload byte is XORed in place with key byte i % 4.
                        buffer[headerLength + i] ^= buffer[maskOffset + (i % 4)];
                    }
                }

                final byte[] payload = new byte[payloadLength];
                System.arraycopy(buffer, headerLength, payload, 0, payloadLength);

                // The top nibble holds FIN and the three reserved bits, the low nibble the opcode;
                // first byte 0x81 gives flags 0x80 and opcode 1, a final text frame.
                final int flags = buffer[0] & 0xF0;
                final int opcode = buffer[0] & 0x0F;
                // Opcodes with bit 0x08 set are control frames; they skip the compressor chains
                // and are reported immediately.
                if (isControlOpcode(opcode)){
                    // Control frames.
                    if (isFin(flags)) {
                        listener.onMessage(new WebSocketMessage(source, timestamp, timestamp, toMessageType(opcode, flags), payload));
                    } else {
                        throw new IllegalStateException("Control frames must not be fragmented.");
                    }
                } else {
                    // Data frames can be built out of multiple message fragments. Work out whether
                    // we're building a fragmented message or a single or intial fragment message.
                    final byte[] decodedPayload = applyPayloadExtensions(flags, payload, frameExtensions);
                    // Reserved bits after the frame chain decide whether this frame ends the
                    // message and, for a first frame, how the message is typed.
                    final int decodedFlags = applyBitExtensions(frameExtensions, flags);
                    fragments.write(decodedPayload, 0, decodedPayload.length);

                    // A non-zero opcode opens a message, and one arriving while a message is open
                    // is rejected; opcode 0 continues the open message.
                    if (opcode != 0x00) {
                        if (fragmentOpcode == -1) {
                            fragmentOpcode = opcode;
                            fragmentRsv = decodedFlags;
                        } else {
                            throw new IllegalStateException("Fragmented frame not completed.");
                        }
                    }

                    // Dispatch the message if it's complete.
                    if (isFin(decodedFlags)) {
                        // FIN with no open message means a lone continuation frame.
                        if (fragmentOpcode != -1) {
                            final byte[] rawPayload = fragments.toByteArray();
                            // The message chain takes its compressed flag from the first frame's
                            // RSV1 bit, not the final frame's.
                            final byte[] messagePayload = applyPayloadExtensions(fragmentRsv, rawPayload, messageExtensions);
                            // These bits then choose between the encoded and plain type.
                            fragmentRsv = applyBitExtensions(messageExtensions, fragmentRsv);

                            // Falls back to this call's time if no start was recorded.
                            final Date start = (messageStart == null) ? timestamp : messageStart;
                            listener.onMessage(new WebSocketMessage(source, start, timestamp, toMessageType(fragmentOpcode, fragmentRsv), messagePayload));
                            // Resets all message state so the next non-zero opcode can open a new
                            // message.
                            messageStart = null;
                            fragments.reset();
                            fragmentOpcode = -1;
                            fragmentRsv = 0;
                        } else {
                            throw new IllegalStateException("No valid opcode provided.");
                        }
                    }
                }
            } finally {
                // Shifts unread bytes to the front whether the frame succeeded or threw, keeping
                // the buffer start on the next frame header.
                System.arraycopy(buffer, messageLength, buffer, 0, bufferedLength - messageLength);
                bufferedLength -= messageLength;
            }
        }
    }

    /**
     * Threads the flags through each compressor's header method in order, so each sees the
     * previous one's output.
     */
    private static int applyBitExtensions(final FrameCompressor[] extensions, final int flags) {
        int rsv = flags;
        for (final FrameCompressor ext : extensions) {
            rsv = ext.header(rsv);
        }
        return rsv;
    }

    /**
     * All compressors get the same compressed flag, read from RSV1 (0x40) of the given flags,
     * while the payload is chained through them in order.
     */
    private static byte[] applyPayloadExtensions(final int flags, final byte[] payload, final FrameCompressor[] extensions) {
        byte[] result = payload;
        for (final FrameCompressor ext : extensions) {
            result = ext.transform((flags & 0x40) != 0, result);
        }
        return result;
    }

    // Utility methods

    private static boolean isFin(final int flags) {
        return (flags & 0x80) != 0;
    }

    private static boolean isRsv1(final int flags) {
        return (flags & 0x40) != 0;
    }

    private static boolean isRsv2(final int flags) {
        return (flags & 0x20) != 0;
    }

    private static boolean isRsv3(final int flags) {
        return (flags & 0x10) != 0;
    }

    private static boolean hasRsvBits(final int flags) {
        // True if any of RSV1, RSV2 or RSV3 is set.
        return (flags & 0x70) != 0;
    }

    private static boolean isControlOpcode(final int opcode) {
        // True for opcodes 0x8 through 0xF.
        return (opcode & 0x08) != 0;
    }

    // Types

    private static WebSocketMessage.Type toMessageType(final int opcode, final int flags) {
        // Text and binary data with any reserved bit left after decoding are typed as encoded;
        // opcode 1 with flags 0xC0 gives ENCODED_TEXT, with 0x80 TEXT.
        switch (opcode) {
            case 0x01:
                return hasRsvBits(flags) ? WebSocketMessage.Type.ENCODED_TEXT : WebSocketMessage.Type.TEXT;
            case 0x02:
                return hasRsvBits(flags) ? WebSocketMessage.Type.ENCODED_BINARY : WebSocketMessage.Type.BINARY;
            case 0x08:
                return WebSocketMessage.Type.CLOSE;
            case 0x09:
                return WebSocketMessage.Type.PING;
            case 0x0A:
                return WebSocketMessage.Type.PONG;
            case 0x00:
                throw new IllegalStateException("Cannot get type for a continuation frame.");
            default:
                // Reserved opcodes are split by the control bit.
                return isControlOpcode(opcode) ? WebSocketMessage.Type.UNKNOWN_CONTROL : WebSocketMessage.Type.UNKNOWN;
        }
    }

    /**
     * Builds one decoder per extension in extension order, substituting PASSTHROUGH where the
     * extension returns null so the chain holds no nulls.
     */
    private static FrameCompressor[] serverFrameExtensions(final WebSocketExtension[] extensions) {
        final FrameCompressor[] result = new FrameCompressor[extensions.length];
        int idx = 0;
        for (final WebSocketExtension ext : extensions) {
            result[idx] = ext.createDecoder();
            if (result[idx] == null) {
                result[idx] = FrameCompressor.PASSTHROUGH;
            }
            ++idx;
        }
        return result;
    }

    /**
     * Same construction as the server version, using each extension's encoder.
     */
    private static FrameCompressor[] clientFrameExtensions(final WebSocketExtension[] extensions) {
        final FrameCompressor[] result = new FrameCompressor[extensions.length];
        int idx = 0;
        for (final WebSocketExtension ext : extensions) {
            result[idx] = ext.createEncoder();
            if (result[idx] == null) {
                result[idx] = FrameCompressor.PASSTHROUGH;
            }
            ++idx;
        }
        return result;
    }

    /**
     * Same construction, using each extension's response decoder.
     */
    private static FrameCompressor[] serverMessageExtensions(final WebSocketExtension[] extensions) {
        final FrameCompressor[] result = new FrameCompressor[extensions.length];
        int idx = 0;
        for (final WebSocketExtension ext : extensions) {
            result[idx] = ext.createResponseDecoder();
            if (result[idx] == null) {
                result[idx] = FrameCompressor.PASSTHROUGH;
            }
            ++idx;
        }
        return result;
    }

    /**
     * Same construction, using each extension's request decoder.
     */
    private static FrameCompressor[] clientMessageExtensions(final WebSocketExtension[] extensions) {
        final FrameCompressor[] result = new FrameCompressor[extensions.length];
        int idx = 0;
        for (final WebSocketExtension ext : extensions) {
            result[idx] = ext.createRequestDecoder();
            if (result[idx] == null) {
                result[idx] = FrameCompressor.PASSTHROUGH;
            }
            ++idx;
        }
        return result;
    }
}
