/*
 * Draws the leaf rows of the breakpoints tree. A pending hit gets an upload or download icon by
 * kind, and a completed hit gets its transaction's icon. The row text and tooltip come from the
 * hit's transaction.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.IconManager;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class BreakpointsTreeCellRenderer extends CharlesTreeCellRenderer {
  public BreakpointsTreeCellRenderer() {
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

    // Only leaves carry hits; the root keeps the base renderer's look.
    if (leaf) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      BreakpointHit hit = (BreakpointHit)node.getUserObject();
      String iconName = null;
      if (!hit.isCompleted()) {
        // kind 1 is a request breakpoint
        if (hit.getKind() == 1) {
          iconName = "breakpoint_upload";
        } else {
          iconName = "breakpoint_download";
        }
      } else {
        iconName = IconManager.transactionIcon(hit.getTransaction());
      }
      // When no icon name comes back, the icon set by the base renderer stays.
      if (iconName != null) {
        setIcon(IconLoader.getIcon(iconName, "tree"));
      }
      if (hit.getTransaction() != null) {
        setText(hit.getTransaction().toString());
      }
      setToolTipText(hit.toString());
    }

    return this;
  }
}
