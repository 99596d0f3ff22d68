package com.xk72.charles.gui;

import com.xk72.charles.config.FocusConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Passes the hosts of a replaced focus configuration on to the GUI context's focus manager.
 */
final class FocusConfigListener implements PropertyChangeListener {
   private AppSettingsHolder context;

   FocusConfigListener(AppSettingsHolder context) {
      this.context = context;
   }

   /**
    * The event's new value must be a FocusConfiguration; only its hosts are handed to the session
    * context.
    */
   @Override
   public final void propertyChange(PropertyChangeEvent e) {
      FocusConfiguration configuration = (FocusConfiguration) e.getNewValue();
      context.sessionContext.setConfiguration(configuration.getHosts());
   }
}
