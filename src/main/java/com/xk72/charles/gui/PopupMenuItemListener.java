package com.xk72.charles.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;

/**
 * Opens a freshly built popup menu below a toggle button when it is selected; the button is
 * deselected again when the popup hides.
 */
final class PopupMenuItemListener implements ItemListener {
   final AbstractButton button;
   private final PopupMenuProvider provider;

   PopupMenuItemListener(AbstractButton button, PopupMenuProvider provider) {
      this.button = button;
      this.provider = provider;
   }

   @Override
   public final void itemStateChanged(ItemEvent e) {
      // Deselection is ignored here.
      if (e.getStateChange() == ItemEvent.SELECTED) {
         // A new popup and deselect listener are made on each selection, so listeners never pile
         // up on one menu.
         JPopupMenu popup = provider.buildPopupMenu();
         popup.addPopupMenuListener(new PopupMenuDeselectListener(this));
         // Opens at the button's lower edge: x 0, y the button height.
         popup.show(button, 0, button.getHeight());
      }
   }
}
