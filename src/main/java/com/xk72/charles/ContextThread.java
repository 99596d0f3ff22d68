/*
 * Thread that, when run, restores the system and browser proxy settings for its context and stops
 * the proxy.
 */
package com.xk72.charles;

final class ContextThread extends Thread {
    private CharlesContext context;

    ContextThread(CharlesContext context, String name) {
        super(name);
        this.context = context;
    }

    @Override
    public final void run() {
        ProxyIntegration.restoreProxySettings(context);
    }
}
