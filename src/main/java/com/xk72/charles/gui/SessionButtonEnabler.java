/*
 * Property-change listener that enables its button only while the new property value is a
 * SessionFrame, and disables it for null or any other component.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

final class SessionButtonEnabler implements PropertyChangeListener {
   private SessionPane owner;
   private AbstractButton button;

   SessionButtonEnabler(SessionPane owner, AbstractButton button) {
      this.button = button;
   }

   @Override
   public final void propertyChange(PropertyChangeEvent evt) {
      // The new value must be a JComponent or null, or this cast throws.
      JComponent newValue = (JComponent) evt.getNewValue();
      button.setEnabled(newValue != null && newValue instanceof SessionFrame);
   }
}
