package com.xk72.charles.gui;

final class SplashCloseTask2 implements Runnable {
  private AppSettingsHolder context;

  SplashCloseTask2(AppSettingsHolder context) {
    this.context = context;
  }

  public final void run() {
    context.splashWindow.close();
    // Clearing the field routes later status messages to the main frame.
    context.splashWindow = null;
  }
}
