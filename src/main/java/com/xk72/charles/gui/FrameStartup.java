/*
 * Runnable that creates the main frame and registers a UiConfigListener for changes to
 * userInterfaceConfiguration. It then passes the context to the main object's startup routine.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

final class FrameStartup implements Runnable {
   private Main main;
   private CharlesContext context;

   FrameStartup(Main main, CharlesContext context) {
      this.main = main;
      this.context = context;
   }

   @Override
   public final void run() {
      new CharlesFrame(context);
      context.getConfiguration().addPropertyChangeListener("userInterfaceConfiguration", new UiConfigListener(this));
      main.runStartup(context);
   }
}
