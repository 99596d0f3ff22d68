/*
 * Ends an unlicensed run: it restores proxy settings through ProxyIntegration, shows the
 * trial-limit message through the task's context, then exits with status 0.
 */
package com.xk72.charles;

final class TrialExpiryTask implements Runnable {

    private EdtCheckTask app;

    TrialExpiryTask(EdtCheckTask app) {
        this.app = app;
    }

    @Override
    public final void run() {
        ProxyIntegration.restoreProxySettings(app.context);
        app.context.error("This unlicensed copy of Charles will only run for 30 minutes. " +
                "You may restart Charles and use it again.\n" +
                "Charles has taken many years of development. " +
                "If you continue to use Charles please support that effort and purchase a license.");
        app.context.exit(0, true);
    }

}
