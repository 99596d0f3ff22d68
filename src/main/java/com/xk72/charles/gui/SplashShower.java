/*
 * Runnable that creates a splash window, stores it in the owner's shared splashWindow field and
 * makes it visible.
 */
package com.xk72.charles.gui;

final class SplashShower implements Runnable {
   private AppSettingsHolder owner;

   SplashShower(AppSettingsHolder owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      owner.splashWindow = new SplashWindow();
      owner.splashWindow.setVisible(true);
   }
}
