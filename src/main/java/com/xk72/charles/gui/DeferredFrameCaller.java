package com.xk72.charles.gui;

/**
 * Runs a refresh of the target window when posted for later execution.
 */
final class DeferredFrameCaller implements Runnable {
   private ApplicationWindow target;

   DeferredFrameCaller(ApplicationWindow target) {
      this.target = target;
   }

   @Override
   public final void run() {
      ApplicationWindow.refresh(target);
   }
}
