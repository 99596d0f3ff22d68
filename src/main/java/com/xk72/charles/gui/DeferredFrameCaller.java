package com.xk72.charles.gui;

/**
 * Trims the target session to its recording limit when run later.
 */
final class DeferredFrameCaller implements Runnable {
   private ApplicationWindow target;

   DeferredFrameCaller(ApplicationWindow target) {
      this.target = target;
   }

   @Override
   public final void run() {
      target.trimToLimit();
   }
}
