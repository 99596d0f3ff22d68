/*
 * Handles drags over the tab strip. While something is dragged over a tab, that tab is selected,
 * so tabs switch during the drag. Any drop is refused.
 */
package com.xk72.charles.gui.lib;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

final class TabDropListener extends DropTargetAdapter {

   private TabbedDesktopPane tabbedPane;

   TabDropListener(TabbedDesktopPane tabbedPane) {
      this.tabbedPane = tabbedPane;
   }

   @Override
   final public void dragOver(DropTargetDragEvent dtde) {
      // Every tab is checked, so if several bounds contained the point, the last one wins.
      for(int i = 0; i < tabbedPane.tabbedPane.getTabCount(); i++) {
         if(tabbedPane.tabbedPane.getBoundsAt(i).contains(dtde.getLocation())) {
            tabbedPane.tabbedPane.setSelectedIndex(i);
         }
      }
   }

   @Override
   final public void drop(DropTargetDropEvent dtde) {
      // Rejects every drop, so dragging only changes the selection.
      dtde.rejectDrop();
   }
}
