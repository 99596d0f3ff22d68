/*
 * Runnable that shows an informational message saying the installed version is the latest.
 */
package com.xk72.charles;

final class LatestVersionNotifier implements Runnable {

    @Override
    public final void run() {
        CharlesContext.getInstance().info("Charles Update Check", "You have the latest version of Charles.");
    }
}
