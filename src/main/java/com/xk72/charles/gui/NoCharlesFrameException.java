package com.xk72.charles.gui;

/**
 * Thrown when the main frame is asked for before it has been created, e.g. in headless mode.
 */
public class NoCharlesFrameException extends Exception {
   /**
    * Carries only this fixed message, with no cause.
    */
   public NoCharlesFrameException() {
      super("The main window has not been created");
   }
}
