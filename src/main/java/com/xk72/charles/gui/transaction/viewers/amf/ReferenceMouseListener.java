/*
 * Handles mouse input on an AMF tree table for one transaction. A popup trigger on press or
 * release opens the transaction's viewer popup menu. A double-click in column 2 passes the cell's
 * value to TableClickListener.showValue. A double-click in column 1 reads the row's AMF node,
 * looks up its reference in the tree model, and then expands, selects and scrolls to the matching
 * path, reporting an error through CharlesContext when the node has no reference source or no path
 * is found.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AmfReference;
import com.evtavia.amf.AmfValueNode;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.TableClickListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public final class ReferenceMouseListener extends MouseAdapter {
  
  private final AMFTreeModel tree;
  private final Transaction transaction;
  
  public ReferenceMouseListener(AMFTreeModel tree, Transaction transaction) {
    this.tree = tree;
    this.transaction = transaction;
  }
  
  @Override
  public final void mousePressed(MouseEvent mouseEvent) {
    // Both press and release are checked because Swing platforms differ in which of the two events
    // reports the popup trigger.
    if (mouseEvent.isPopupTrigger()) {
      TransactionViewerPopupMenu transactionViewerPopupMenu;
      (transactionViewerPopupMenu = new TransactionViewerPopupMenu(this.transaction)).show(mouseEvent);
    }
  }
  
  @Override
  public final void mouseReleased(MouseEvent mouseEvent) {
    if (mouseEvent.isPopupTrigger()) {
      TransactionViewerPopupMenu transactionViewerPopupMenu;
      (transactionViewerPopupMenu = new TransactionViewerPopupMenu(this.transaction)).show(mouseEvent);
    }
  }
  
  @Override
  public final void mouseClicked(MouseEvent mouseEvent) {
    // The cast assumes this listener is attached only to a JTreeTable; any other event source
    // throws ClassCastException.
    JTreeTable jTreeTable = (JTreeTable) mouseEvent.getSource();
    if (mouseEvent.getClickCount() == 2) {
      Point point = mouseEvent.getPoint();
      int i = jTreeTable.rowAtPoint(point);
      // columnAtPoint returns -1 for a point outside every column, so such a click matches neither
      // branch below.
      int j = jTreeTable.columnAtPoint(point);
      if (j == 2) {
        Object object;
        TableClickListener.showValue(object = jTreeTable.getValueAt(i, j), point, jTreeTable);
        return;
      } 
      if (j == 1) {
        Object object;
        // The node sits in column 0 even though the click was in column 1, so the reference is
        // read from the row's node, after unwrapping a NamedTreeNode to its value.
        if ((object = jTreeTable.getValueAt(i, 0)) instanceof NamedTreeNode)
          object = ((NamedTreeNode)object).getValue();
        if (object instanceof AmfValueNode) {
          AmfReference amfReference;
          if ((amfReference = ((AmfValueNode)object).getReference()) != null) {
            TreePath path;
            if ((path = this.tree.findPath(amfReference)) == null) {
              CharlesContext.getInstance().error("Failed to find reference source for this node");
              return;
            } 
            // The parent path is expanded first so the target row exists in the tree before it is
            // selected and its bounds are measured for scrolling.
            jTreeTable.getTree().expandPath(path.getParentPath());
            jTreeTable.getTree().setSelectionPath(path);
            jTreeTable.scrollRectToVisible(jTreeTable.getTree().getPathBounds(path));
          } else {
            CharlesContext.getInstance().error("This reference has no source");
          } 
        } 
      } 
    } 
  }
}
