/*
 * Registers each HTTP/2 stream session under its id with two StreamControllers and starts the
 * session through BackgroundTasks. Lookups and removal share a lock on the map. closeAll resets
 * every input, then waits until removeStream has emptied the map. The table also records the
 * highest odd and even stream ids seen.
 */
package com.xk72.proxy.http2;

import com.renleto.util.BackgroundTasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class StreamTable {
    
    private final Map<Integer, StreamPair> streams = new HashMap<Integer, StreamPair>();
    private volatile int maxClientStreamId = 0;
    private volatile int maxServerStreamId = 0;

    public final void addStream(StreamSession session) {
        int id = session.getStreamId();
        // In HTTP/2, odd ids are client-initiated and even ids are server-initiated, so each kind
        // keeps its own maximum.
        if ((id % 2) == 1) {
            maxClientStreamId = Math.max(maxClientStreamId, id);
        } else {
            maxServerStreamId = Math.max(maxServerStreamId, id);
        }
        synchronized (streams) {
            // The first controller joins the request's input connection with the response output
            // stream; the second joins the response's input connection with the request output
            // stream.
            streams.put(id, new StreamPair(session,
                    new StreamController(session.getRequest().getConnection(),
                            session.getResponse().getOutputStream()),
                    new StreamController(session.getResponse().getConnection(),
                            session.getRequest().getOutputStream())));
        }
        // Called after the entry is put and the lock is released, so the session is already in the
        // map when it is handed on.
        BackgroundTasks.execute(session);
    }

    public final StreamController getClientController(int id) {
        StreamPair streamPair;
        synchronized (streams) {
            streamPair = streams.get(id);
            // Returns null for an unknown or removed id.
            return streamPair == null ? null : streamPair.getStreamOne();
        }
    }

    public final StreamController getServerController(int id) {
        StreamPair streamPair;
        synchronized (streams) {
            streamPair = streams.get(id);
            return streamPair == null ? null : streamPair.getStreamTwo();
        }
    }

    public final void removeStream(int id) {
        synchronized (streams) {
            streams.remove(id);
            // Wakes closeAll, which waits on this map until it is empty.
            streams.notifyAll();
        }
    }

    public final int size() {
        synchronized (streams) {
            return streams.size();
        }
    }

    public final void closeAll() throws InterruptedException {
        synchronized (streams) {
            for (StreamPair pair : streams.values()) {
                try {
                    // Code 0 makes readers of each input see EOFException rather than an error; an
                    // unchecked exception leaves the loop and releases the lock.
                    pair.getStreamOne().resetInput(0);
                } catch (Exception ex) {
                    // an undeclared IOException is ignored, anything else is passed on
                    if (!(ex instanceof IOException)) {
                        throw ex;
                    }
                }
            }
            for (StreamPair pair : streams.values()) {
                try {
                    pair.getStreamTwo().resetInput(0);
                } catch (Exception ex) {
                    // an undeclared IOException is ignored, anything else is passed on
                    if (!(ex instanceof IOException)) {
                        throw ex;
                    }
                }
            }
            while (!streams.isEmpty()) {
                // wait releases the lock so removeStream can run; this returns only once every
                // stream is removed, or throws InterruptedException.
                streams.wait();
            }
        }
    }

    public final int getMaxClientStreamId() {
        return maxClientStreamId;
    }

    public final int getMaxServerStreamId() {
        return maxServerStreamId;
    }
}
