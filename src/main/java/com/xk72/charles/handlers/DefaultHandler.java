package com.xk72.charles.handlers;

import com.app.proxy.ProxyAdapter;
import com.app.proxy.ProxyEvent;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.model.Session;

/**
 * Gives new transactions a session to be recorded into. When a transaction begins and getSession
 * finds no session, performAction chooses one: here a new session becomes the recording session.
 * The GUI overrides both to work with the session window the user has selected.
 */
public class DefaultHandler extends ProxyAdapter {

    @Override
    public void transactionConnect(ProxyEvent event) {
        // A new session is chosen only when none is set, so an existing session keeps receiving
        // transactions.
        if (getSession() == null) {
            performAction();
        }
    }

    /**
     * Starts recording into a new session.
     */
    protected void performAction() {
        CharlesContext context = CharlesContext.getInstance();
        context.getProxyManager().setRecordingSession(context.getFileManager().createSession());
    }

    /**
     * The session new transactions are recorded into, or null.
     */
    protected Session getSession() {
        ProxyManager proxyManager = CharlesContext.getInstance().getProxyManager();
        // A missing proxy manager counts as no session rather than throwing.
        return proxyManager != null ? proxyManager.getRecordingSession() : null;
    }
}
