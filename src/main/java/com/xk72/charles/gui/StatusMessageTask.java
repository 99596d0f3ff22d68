/*
 * Shows one status message on the first available target: the splash window while the context
 * still holds one, else the current frame, else standard output.
 */
package com.xk72.charles.gui;

final class StatusMessageTask implements Runnable {
  private String message;
  private AppSettingsHolder context;

  StatusMessageTask(AppSettingsHolder context, String message) {
    super();
    this.context = context;
    this.message = message;
  }

  public final void run() {
    if (context.splashWindow != null) {
      context.splashWindow.showStatus(message);
    } else {
      CharlesFrame current = CharlesFrame.getInstance();
      if (current != null) {
        current.status(message);
      } else {
        System.out.println(message);
      }
    }
  }
}
