/*
 * A label that mirrors a control's enabled state: it starts out matching the control, and a
 * LabelEnabledListener follows later changes to that control's enabled property.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnableAwareJLabel extends JLabel {
  
  public EnableAwareJLabel(String text, JComponent control) {
    this(text, null, control);
  }
  
  public EnableAwareJLabel(String htmlText, String title, JComponent control) {
    super(htmlText);
    setToolTipText(title);
    control.addPropertyChangeListener("enabled", new LabelEnabledListener(this));
    setEnabled(control.isEnabled());
  }
}
