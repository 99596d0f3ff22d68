package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Context menu of a {@link SelectAwareXHTMLPanel}; subclasses fill it in prepare each time it is
 * shown.
 */
public abstract class SelectAwareXHTMLPopupMenu extends JPopupMenu {

   public void show(MouseEvent e) {
      // The menu object is reused, so the items from the last showing are cleared first.
      if (getComponentCount() != 0)
         removeAll();

      // prepare runs on an empty menu and must add every item each time.
      prepare(e);

      // The event source must be a Component, because the menu opens at the click point on it.
      show((Component) e.getSource(), e.getX(), e.getY());
   }

   protected abstract void prepare(MouseEvent e);
}
