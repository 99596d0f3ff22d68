package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.transaction.TransactionViewPanel;

import javax.swing.JTabbedPane;

/**
 * <p>Request and response tabs of a validator transaction view; refreshes the
 * owning frame after a layout update.</p>
 */
final class ValidatorTransactionTab extends TransactionViewPanel {
  private ValidatorTransactionViewFrame viewer;

  ValidatorTransactionTab(ValidatorTransactionViewFrame parent, JTabbedPane tabbedPane) {
    super(tabbedPane);
    viewer = parent;
  }

  /**
   * Runs after each layout update of the request and response tabs, so the owning frame's layout
   * follows. The first update runs in the super constructor, before viewer is set.
   */
  @Override
  protected final void afterLayoutUpdate() {
    if(viewer != null) {
      viewer.reselect();
    }
  }
}
