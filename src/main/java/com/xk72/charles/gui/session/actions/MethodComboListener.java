/*
 * Enables the compose dialog's content type box when POST or PUT is selected and disables it for
 * any other method. sendRequest passes a content type only while the box is enabled.
 */
package com.xk72.charles.gui.session.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MethodComboListener implements ItemListener {
  private ComposeDialog dialog;

  MethodComboListener(ComposeDialog theDialog) {
    dialog = theDialog;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // DESELECTED events are ignored, and the SELECTED event for the new item alone sets the state.
    if (e.getStateChange() == ItemEvent.SELECTED) {
      Object selectedMethod = e.getItem();
      // Matching is exact and case-sensitive, so a typed "post" leaves the box disabled.
      if ("POST".equals(selectedMethod) || "PUT".equals(selectedMethod)) {
        dialog.contentType.setEnabled(true);
      } else {
        dialog.contentType.setEnabled(false);
      }
    }
  }
}
