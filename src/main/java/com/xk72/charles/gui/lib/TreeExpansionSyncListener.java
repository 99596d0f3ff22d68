/*
 * Mirrors expansion and collapse from a source tree onto a target tree. Each event's path is
 * translated into the target tree, by DontShowAgainOption.mapPath when useAltPath is set or by
 * mapPathByRow otherwise. The target then expands or collapses that path, and a null mapping skips
 * the event.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

final class TreeExpansionSyncListener implements TreeExpansionListener {
  private boolean useAltPath;
  private JTree sourceTree;
  private JTree targetTree;

  TreeExpansionSyncListener(boolean useAltPath2, JTree sourceTree2, JTree targetTree2) {
    this.useAltPath = useAltPath2;
    this.sourceTree = sourceTree2;
    this.targetTree = targetTree2;
  }

  @Override
  public final void treeExpanded(TreeExpansionEvent evt) {
    TreePath path = this.useAltPath ? DontShowAgainOption.mapPath(evt.getPath(), this.sourceTree, this.targetTree)
        : DontShowAgainOption.mapPathByRow(evt.getPath(), this.sourceTree, this.targetTree);
    if (path != null)
      this.targetTree.expandPath(path);
  }

  @Override
  public final void treeCollapsed(TreeExpansionEvent evt) {
    TreePath path = this.useAltPath ? DontShowAgainOption.mapPath(evt.getPath(), this.sourceTree, this.targetTree)
        : DontShowAgainOption.mapPathByRow(evt.getPath(), this.sourceTree, this.targetTree);
    if (path != null)
      this.targetTree.collapsePath(path);
  }
}
