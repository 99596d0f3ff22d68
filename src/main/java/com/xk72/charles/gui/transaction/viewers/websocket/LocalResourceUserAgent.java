package com.xk72.charles.gui.transaction.viewers.websocket;

import java.io.InputStream;

import org.xhtmlrenderer.swing.NaiveUserAgent;

final class LocalResourceUserAgent extends NaiveUserAgent
{
    private WebSocketMessagesViewer viewer;

    LocalResourceUserAgent(final WebSocketMessagesViewer viewer) {
    }

    @Override
    protected final InputStream resolveAndOpenStream(final String s) {
        if (s.startsWith("resource://local/")) {
            return WebSocketMessagesViewer.class.getResourceAsStream(s.substring(17));
        }
        return super.resolveAndOpenStream(s);
    }
}
