package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.CharlesContext;
import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * Applies the recording limit on WebSocket messages: a transaction keeps only the last messages up
 * to the limit, so the messages are counted here and, when more arrived than were kept, the
 * transaction gets a note when it completes.
 */
public class WebSocketHandler extends ProxyAdapter {
    /**
     * The class name prefix keeps this key from clashing with other attributes stored on the
     * event.
     */
    private static final String MESSAGE_COUNT = WebSocketHandler.class.getName() + ".MESSAGE_COUNT";

    @Override
    public void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
        count(event);
    }

    @Override
    public void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message) {
        count(event);
    }

    /**
     * The note is queued before the recorder's final sync, so it lands in the transaction's notes.
     */
    @Override
    public void transactionComplete(ProxyEvent event) {
        Integer count = (Integer) event.getAttribute(MESSAGE_COUNT);
        int max = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getMaxWebSocketMessages();
        // No count means no message arrived, and a negative max never adds a note. For example,
        // max 100 and count 150 give "Only the last 100 of 150".
        if (count != null && max >= 0 && count > max) {
            event.addToListAttribute("com.xk72.charles.NOTES", "Only the last " + max + " of " + count + " WebSocket messages have been recorded, due to the recording limit");
        }
    }

    // the client and server sides are read by separate threads
    private static void count(ProxyEvent event) {
        // Locking the event makes the read and the increment one step. Without it, two threads
        // could read the same count and one message would go uncounted.
        synchronized (event) {
            Integer count = (Integer) event.getAttribute(MESSAGE_COUNT);
            // The first message stores 1.
            event.setAttribute(MESSAGE_COUNT, count != null ? count + 1 : 1);
        }
    }
}
