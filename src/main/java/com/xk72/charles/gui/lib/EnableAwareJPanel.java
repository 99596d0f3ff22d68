/*
 * Each constructor registers a PanelEnableListener on the panel's own enabled property, so that
 * listener runs whenever setEnabled changes the panel.
 */
package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A JPanel that listens for changes to its own "enabled" property.
 */
public class EnableAwareJPanel extends JPanel {

  public EnableAwareJPanel() {
    super();
    initListeners();
  }

  public EnableAwareJPanel(boolean arg0) {
    super(arg0);
    initListeners();
  }

  public EnableAwareJPanel(LayoutManager arg0, boolean arg1) {
    super(arg0, arg1);
    initListeners();
  }

  public EnableAwareJPanel(LayoutManager arg0) {
    super(arg0);
    initListeners();
  }

  /**
   * Called from every constructor after super, so the listener is present however the panel is
   * built.
   */
  private void initListeners() {
    addPropertyChangeListener("enabled", new PanelEnableListener(this));
  }
}
