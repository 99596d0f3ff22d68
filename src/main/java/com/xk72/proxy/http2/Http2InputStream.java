/*
 * Buffers one HTTP/2 stream's incoming data for a reader. writeHeaders queues header blocks as
 * events that readHeaders takes, while DATA payloads from onFrame or onData go into a pipe that is
 * read through the inherited read methods. Ending the input, close and reset all go through
 * finishOutput, which closes the pipe's write side and queues an end marker so a blocked reader
 * wakes. Window increments are held until the first headers are read, then passed to the endpoint,
 * which returns the updated receiveWindow.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.throttling.ConnectionSettings;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint;
import com.xk72.proxy.io.ConnectionInput;
import com.xk72.proxy.io.PipeInputStream;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Http2InputStream extends ConnectionInput {
    /**
     * Unique marker compared by identity; finishOutput queues it so a readHeaders blocked in take
     * returns with an EOF or reset error.
     */
    private static final StreamEvent EOF_EVENT = new StreamEvent(null, false);
    private ConnectionSettings settings;
    private final int streamId;
    private final Http2EndPoint endPoint;
    private final BlockingQueue<StreamEvent> eventQueue = new LinkedBlockingQueue<StreamEvent>();
    private final PipeInputStream socketBuffer;
    private volatile boolean open = true;
    private volatile boolean outputClosed = false;
    private volatile boolean inputEnded = false;
    /**
     * -1 means never reset; resetStream sets 0 for a plain end and a positive code for an error.
     */
    private volatile int resetCode = -1;
    private volatile boolean headersSent = false;
    private List<Integer> pendingWindowUpdates = new ArrayList<Integer>(1);
    private int receiveWindow = 0;

    public Http2InputStream(ConnectionSettings settings, int streamId, Http2EndPoint endPoint) {
        super(new PipeInputStream(28960));
        this.streamId = streamId;
        this.endPoint = endPoint;
        // Casts the superclass's in field back to the pipe created above, so writes go straight
        // into it while reads go through ConnectionInput.
        socketBuffer = (PipeInputStream) in;
    }

    private int getStreamId() {
        return streamId;
    }

    private Http2EndPoint getEndPoint() {
        return endPoint;
    }

    public void writeHeaders(Http2Fields fields, boolean endOfStream) {
        try {
            // Rejects headers while body bytes remain unread in the pipe; an IOException from
            // available is ignored and the headers are queued anyway.
            if (available() > 0) {
                throw new IllegalStateException();
            }
        } catch (IOException ex) {
            // ignored
        }
        eventQueue.add(new StreamEvent(fields, endOfStream));
    }

    private synchronized void flushPendingUpdates() {
        // Runs once. Afterwards the list is null, and windowUpdate sends increments directly
        // because headersSent is true; both are checked under the same lock.
        if (!headersSent) {
            headersSent = true;
            for (Integer increment : pendingWindowUpdates) {
                sendWindowUpdate(increment, true);
            }
            pendingWindowUpdates = null;
        }
    }

    public void windowUpdate(int increment) {
        // Increments that arrive after the input ended or the output closed are dropped.
        if (outputClosed || inputEnded) {
            return;
        }
        synchronized (this) {
            if (headersSent) {
                sendWindowUpdate(increment, false);
            } else {
                pendingWindowUpdates.add(increment);
            }
        }
    }

    private void sendWindowUpdate(int increment, boolean moveClaimed) {
        try {
            // The endpoint returns the new receive window. Held increments are sent with
            // moveClaimed true, so the last argument is false for them and true for direct sends.
            receiveWindow = endPoint.reserveWindow(streamId, increment, receiveWindow, !moveClaimed);
        } catch (Exception ex) {
            // an undeclared IOException is ignored, anything else is passed on
            if (!(ex instanceof IOException)) {
                throw ex;
            }
        }
    }

    public void sendEndStream() {
        open = false;
        synchronized (this) {
            // open is cleared before claiming, so later frames are claimed with the closed-stream
            // flag; this claims zero bytes with the last argument true.
            receiveWindow = endPoint.claimWindow(streamId, 0, receiveWindow, true);
        }
    }

    public void onFrame(Frame frame) throws IOException {
        // END_STREAM flag
        boolean endOfStream = frame.hasFlag((byte) 1);
        // PADDED flag
        boolean padded = frame.hasFlag((byte) 8);
        synchronized (this) {
            // Claims the whole payload length, padding included; the last argument is true only
            // when sendEndStream has closed the stream and this frame does not end it.
            receiveWindow = endPoint.claimWindow(frame.getStreamId(), frame.getPayloadLength(), receiveWindow, !open && !endOfStream);
        }
        byte[] data = frame.getBytes();
        // skip the 9-byte frame header and, if present, the padding
        if (padded) {
            if (data.length < 10) {
                throw new IOException("Stream " + streamId + " padded frame without pad length");
            }
            // The frame array includes the 9-byte header, so the pad length is at index 9. For a
            // 30-byte frame with pad length 5, 15 bytes are copied from offset 10 and the last 5
            // are skipped.
            int padLength = data[9] & 0xff;
            if (padLength + 1 + 9 > data.length) {
                throw new IOException("Stream " + streamId + " pad length exceeds frame length");
            }
            writeBuffer(data, 10, data.length - (padLength + 1 + 9));
        } else {
            writeBuffer(data, 9, data.length - 9);
        }
        if (endOfStream) {
            markInputEnded();
        }
    }

    public void onData(byte[] data) throws IOException {
        // Delivers a whole body at once, so the input ends right after the write.
        writeBuffer(data, 0, data.length);
        markInputEnded();
    }

    private void writeBuffer(byte[] buffer, int offset, int length) throws IOException {
        // Skips empty writes, such as an END_STREAM frame with no payload.
        if (length > 0) {
            socketBuffer.write(buffer, offset, length);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    @SneakyThrows
    public HttpFields readHeaders() {
        // Once closed, fails fast: a positive code throws IOException, and code 0 or an empty
        // queue throws EOFException. With no reset and events still queued, those events are still
        // returned.
        if (outputClosed) {
            if (resetCode > 0) {
                throw new IOException(endPoint + " stream " + streamId + " reset with error code " + resetCode);
            }
            if (resetCode==0 || eventQueue.isEmpty()) {
                throw new EOFException();
            }
        }
        try {
            StreamEvent event;
            // take blocks until an event or the end marker arrives. The marker is removed here, so
            // a later call hits the empty-queue check above instead of blocking.
            if ((event = eventQueue.take()) == EOF_EVENT) {
                if (resetCode > 0) {
                    throw new IOException(endPoint + " stream " + streamId + " reset with error code " + resetCode);
                }
                throw new EOFException();
            }
            // Releases held window increments only after the first header block reaches the
            // reader.
            flushPendingUpdates();
            if (event.isEndOfStream()) {
                markInputEnded();
            }
            return event.getFields();
        } catch (InterruptedException ex) {
            throw new InterruptedIOException();
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        super.close();
        finishOutput();
    }

    private void markInputEnded() {
        inputEnded = true;
        finishOutput();
    }

    private void finishOutput() {
        if (!outputClosed) {
            outputClosed = true;
            // Closing the pipe's write side lets blocked readers see end of data, and the marker
            // wakes a readHeaders waiting in take; the outputClosed check makes repeat calls do
            // nothing.
            socketBuffer.closeWrite();
            eventQueue.add(EOF_EVENT);
        }
    }

    public void resetStream(int errorCode) {
        // Set before finishOutput so that woken readers see the code.
        resetCode = errorCode;
        finishOutput();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return checkReset(super.read(b, off, len));
    }

    @Override
    public int read() throws IOException {
        return checkReset(super.read());
    }

    private int checkReset(int in) throws IOException {
        // End of data becomes an IOException for a positive code or an EOFException for code 0;
        // with no reset, the -1 is returned normally.
        if (in < 0) {
            if (resetCode > 0) {
                throw new IOException("Stream " + streamId + " reset with error code " + resetCode);
            }
            if (resetCode == 0) {
                throw new EOFException();
            }
        }
        return in;
    }

    public int getResetCode() {
        return resetCode;
    }

    public boolean isInputDrained() {
        if (inputEnded && isBufferIdle()) {
            return true;
        }
        return false;
    }

    public boolean isOutputDrained() {
        if (outputClosed && isBufferIdle()) {
            return true;
        }
        return false;
    }

    private boolean isBufferIdle() {
        if (socketBuffer.available() != 0) {
            return false;
        }
        // Idle means no unread bytes and no queued events other than the end marker.
        if (eventQueue.isEmpty() || (eventQueue.size() == 1 && eventQueue.peek() == EOF_EVENT)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canSendWindow() {
        // True only while the stream is open and the endpoint's peer window size is no larger than
        // this stream's receiveWindow.
        if (open && endPoint.getPeerWindowSize() <= receiveWindow) {
            return true;
        }
        return false;
    }
}
