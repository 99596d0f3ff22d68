/*
 * Expands a tree down chains of only-children. When an expanded node has exactly one child, that
 * child is expanded too. This fires this listener again for the child, so expansion continues
 * until a leaf or a node with zero or several children. Collapsing does nothing.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class TreeExpansionHandler implements TreeExpansionListener {

   @Override
   final public void treeExpanded(TreeExpansionEvent event) {
      TreePath path = event.getPath();
      Object node = path.getLastPathComponent();
      JTree tree = (JTree)event.getSource();
      TreeModel model = tree.getModel();
      // Exactly one child triggers the cascade; with zero or several children the expansion stops
      // at this node.
      if(model.getChildCount(node) == 1) {
         Object childNode = model.getChild(node, 0);
         TreePath childPath = path.pathByAddingChild(childNode);
         tree.expandPath(childPath);
      }
   }

   @Override
   final public void treeCollapsed(TreeExpansionEvent event) {
   }
}
