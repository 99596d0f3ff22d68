/*
 * Expands each newly inserted branch of the editor's tree, so nodes added by a drop, paste or
 * popup action are visible right away. Only insertions are handled; the other model events are
 * ignored.
 */
package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class ExpandInsertedNodesListener implements TreeModelListener {
  final JSONTreeBodyEditor editor;

  ExpandInsertedNodesListener(JSONTreeBodyEditor jsonTreeBodyEditor) {
    this.editor = jsonTreeBodyEditor;
  }

  @Override
  public void treeStructureChanged(TreeModelEvent e) {
  }

  @Override
  public void treeNodesRemoved(TreeModelEvent e) {
  }

  @Override
  public void treeNodesInserted(TreeModelEvent e) {
    TreePath treePath = new TreePath(e.getPath());
    // The expansion is queued on the event thread, so it runs after the tree itself has handled
    // this insertion event.
    SwingUtilities.invokeLater(new ExpandPathTask(this, treePath));
  }

  @Override
  public void treeNodesChanged(TreeModelEvent e) {
  }
}
