package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.LayoutFactory;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Clears the right editor when the tool is disabled, saving it first through saveAndReplaceRightPanel.
 */
final class ToolEnabledChangeListener implements ChangeListener {
  /**
   * Creates new ToolEnabledChangeListener
   */
  ToolEnabledChangeListener(RewriteTool.MySettingsPanel panel, RewriteTool tool) {
    settingsPanel = panel;
  }

  public final void stateChanged(ChangeEvent e) {
    if (!settingsPanel.pMode.isEnabled())
      RewriteTool.MySettingsPanel.saveAndReplaceRightPanel(settingsPanel, new JPanel(LayoutFactory.defaultLayout()));
  }

  private RewriteTool tool;
  private RewriteTool.MySettingsPanel settingsPanel;
}
