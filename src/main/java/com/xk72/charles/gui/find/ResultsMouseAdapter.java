/*
 * Handles mouse input on the find results tree. A double click on a hit reveals it through the
 * dialog, and the platform's popup trigger opens a fresh context menu.
 */
package com.xk72.charles.gui.find;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

final class ResultsMouseAdapter extends MouseAdapter {
   final AdvancedFindDialog dialog;
   boolean popupVisible = false;

   ResultsMouseAdapter(AdvancedFindDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void mousePressed(MouseEvent e) {
      // Press and release are both checked because isPopupTrigger is true on press on some
      // platforms and on release on others.
      if (e.isPopupTrigger()) {
         this.showPopupMenu(e);
      }
   }

   @Override
   public final void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
         this.showPopupMenu(e);
      }
   }

   @Override
   public final void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2 && !this.popupVisible) {
         // getClosestPathForLocation returns the nearest row even for a click below the last one,
         // so the hit type is checked before revealing.
         TreePath tp = this.dialog.tree.getClosestPathForLocation(e.getX(), e.getY());
         if (tp != null && tp.getLastPathComponent() instanceof ModelNodeHit) {
            AdvancedFindDialog.revealHit(this.dialog, (ModelNodeHit)tp.getLastPathComponent());
         }
      }
   }

   private void showPopupMenu(MouseEvent e) {
      JPopupMenu menu = new JPopupMenu();
      TreePath tp = this.dialog.tree.getClosestPathForLocation(e.getX(), e.getY());
      if (tp != null) {
         // Right-clicking an unselected row makes it the only selection, while a row inside an
         // existing multiple selection keeps that selection for Remove.
         if (!this.dialog.tree.isPathSelected(tp)) {
            this.dialog.tree.setSelectionPath(tp);
         }

         if (tp.getLastPathComponent() instanceof ModelNodeHit) {
            menu.add(new ViewHitAction(this, "View", tp));
         }
      }

      // Remove is added even when no row is under the pointer; View is added only for a hit.
      menu.add(new RemoveHitsAction(this, "Remove"));
      menu.addPopupMenuListener(new PopupVisibilityListener(this));
      menu.show((Component)e.getSource(), e.getX(), e.getY());
   }

   private void setPopupVisible(boolean visible) {
      this.popupVisible = visible;
   }

   static void setPopupVisible(ResultsMouseAdapter adapter, boolean visible) {
      adapter.popupVisible = visible;
   }
}
