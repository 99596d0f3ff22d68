/*
 * Wraps a single checkbox in a mode panel titled from the settings panel, and exposes the
 * checkbox's state as the rewrite tool's debug flag.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.tools.gui.ModePanel;

import javax.swing.JCheckBox;

final class EnableDebugPanel extends ModePanel {
  private final JCheckBox debugBox = new JCheckBox("Debug in Error Log");
  private RewriteTool.MySettingsPanel settingsPanel;

  public EnableDebugPanel(RewriteTool.MySettingsPanel settingsPanel) {
    super(settingsPanel.getTitle(), 1);
    this.panel.add(this.debugBox);
  }

  /**
   * Read live from the checkbox each time; nothing is cached.
   */
  final public boolean isDebugging() {
    return this.debugBox.isSelected();
  }

  final public void setDebugging(boolean enabled) {
    this.debugBox.setSelected(enabled);
  }
}
