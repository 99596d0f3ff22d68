/*
 * Reapplies the editor font when the user interface configuration is replaced as a whole.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.renleto.util.ObjectUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class UiConfigListener implements PropertyChangeListener {
  private FrameStartup fontSettings;

  UiConfigListener(FrameStartup fontSettings1) {
  }

  /**
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  public final void propertyChange(PropertyChangeEvent event) {
    // The event's new value must be a whole UserInterfaceConfiguration, not a single property
    // value.
    final UserInterfaceConfiguration ui = (UserInterfaceConfiguration) event.getNewValue();
    final String fontFamily = ui.getDisplayFont();
    final Integer fontSize = ui.getDisplayFontSize();

    // True unless the family equals null and the size equals Integer.MAX_VALUE; for example, a
    // null family with size 12 still applies and passes the null family on.
    final boolean fontChanged =
      !(ObjectUtils.equalsSafe(null, fontFamily) && ObjectUtils.equalsSafe(Integer.valueOf(Integer.MAX_VALUE), fontSize));

    if (fontChanged) {
      UIUtils.applyEditorFont(fontFamily, fontSize);
    }
  }
}
