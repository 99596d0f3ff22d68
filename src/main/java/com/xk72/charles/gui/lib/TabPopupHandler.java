/*
 * Opens a TabbedDesktopPane's tab context menu when the platform popup trigger lands on a tab.
 * Both press and release are checked because platforms report the trigger on either event. The
 * event source must be the JTabbedPane, and each tab's component must be a ClosableComponent for
 * the cast to succeed.
 */
package com.xk72.charles.gui.lib;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

final class TabPopupHandler extends MouseAdapter {

   private TabbedDesktopPane desktopPane;

   TabPopupHandler(TabbedDesktopPane desktopPane) {
      this.desktopPane = desktopPane;
   }

   public final void mousePressed(MouseEvent e) {
      showPopupIfTriggered(e);
   }

   public final void mouseReleased(MouseEvent e) {
      showPopupIfTriggered(e);
   }

   private void showPopupIfTriggered(MouseEvent e) {
      if (e.isPopupTrigger()) {
         JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
         int count = tabbedPane.getTabCount();
         // Hit-tests the click against each tab's bounds from the UI; the first tab containing the
         // point gets the menu, and a click outside every tab shows nothing. For example, bounds
         // with x=0 and width=80 contain x=79 but not x=80.
         for (int i = 0; i < count; i++) {
            TabbedPaneUI ui = tabbedPane.getUI();
            Rectangle rect = ui.getTabBounds(tabbedPane, i);
            int x = e.getX();
            int y = e.getY();
            if (x >= rect.x && x < rect.x + rect.width && y >= rect.y && y < rect.y + rect.height) {
               showTabPopup(e, tabbedPane, i);
               break;
            }
         }
      }
   }

   private void showTabPopup(MouseEvent e, JTabbedPane tabbedPane, int i) {
      ClosableComponent c = (ClosableComponent) tabbedPane.getComponentAt(i);
      // The menu is built for the clicked tab's component and shown at the click point, in the
      // tabbed pane's coordinates.
      TabbedDesktopPane.TabPopupMenu popup = new TabbedDesktopPane.TabPopupMenu(desktopPane, c);
      popup.show(tabbedPane, e.getX(), e.getY());
   }

   // package-visible access to the private constructor; the byte is only a marker
   TabPopupHandler(TabbedDesktopPane desktopPane, byte b) {
      this(desktopPane);
   }

}
