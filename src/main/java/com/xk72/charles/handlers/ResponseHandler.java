package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.CharlesContext;

/**
 * Applies the recording size limit to responses: the session keeps a body only up to the limit,
 * so a response whose body was larger gets a note saying it was cut short. The note is queued
 * before the recorder syncs the finished response, so it lands in that transaction's notes.
 */
public class ResponseHandler extends ProxyAdapter {

    @Override
    public void receivedResponse(ProxyEvent event) {
        // TunnelHandler notes both directions of a tunnel.
        if (!event.isTunnel()) {
            noteIfTruncated(event, "Response", event.getResponseSize());
        }
    }

    /**
     * Queues a note when size is over the recording limit (in megabytes; 0 means none).
     */
    static void noteIfTruncated(ProxyEvent event, String what, long size) {
        // A limit of 0 or less never adds a note.
        int limit = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getLimit();
        // The 1024L factors make the product a long, so a large limit cannot overflow int. For
        // example, a limit of 2 is 2,097,152 bytes: a body of 2,097,153 bytes gets the note, and
        // one of exactly 2,097,152 does not.
        if (limit > 0 && size > limit * 1024L * 1024L) {
            event.addToListAttribute("com.xk72.charles.NOTES", what + " body exceeded the recording limit of " + limit + " MB, only the first " + limit + " MB has been recorded");
        }
    }
}
