/*
 * Closes and clears the context's splash window, so later status messages go to the frame.
 */
package com.xk72.charles.gui;

final class SplashCloseTask implements Runnable {
  private AppSettingsHolder context;

  SplashCloseTask(AppSettingsHolder context) {
    this.context = context;
  }

  public final void run() {
    context.splashWindow.close();
    context.splashWindow = null;
  }
}
