/*
 * Keeps breakpoint hits as children of one root node in a Swing tree model, with a weak map from
 * each hit to its node for path lookup and removal. add appends a node, reloads the whole tree and
 * notifies observers. remove detaches the node through the tree model, so tree listeners get a
 * removal event, and then notifies observers.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.ObserverList;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class BreakpointsTreeModel extends ObserverList<BreakpointHit> implements TreeNavigatorModel<BreakpointHit> {
  private DefaultTreeModel treeModel;
  private DefaultMutableTreeNode rootNode;
  /**
   * isEmpty and size are read from this map, not from the tree.
   */
  private final Map<BreakpointHit, DefaultMutableTreeNode> nodesByBreakpoint = new WeakHashMap<BreakpointHit, DefaultMutableTreeNode>();

  public BreakpointsTreeModel() {
    // the root node carries this model as its user object and is never a leaf, even when empty
    rootNode = new BreakpointsRootNode(this, this);
    rootNode.setAllowsChildren(true);
    treeModel = new DefaultTreeModel(rootNode);
  }

  public final TreeModel getTreeModel() {
    return treeModel;
  }

  private TreePath findPath(BreakpointHit hit) {
    DefaultMutableTreeNode node = nodesByBreakpoint.get(hit);
    if (node != null) {
      return new TreePath(node.getPath());
    }

    return null;
  }

  public final void add(BreakpointHit listener) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(listener);
    rootNode.add(node);
    nodesByBreakpoint.put(listener, node);
    // reload fires a structure change for the whole tree rather than a single insertion event.
    treeModel.reload();
    fireItems(listener);
  }

  public final void remove(BreakpointHit hit) {
    // A hit that was never added, or has already been removed, leaves the tree and the observers
    // untouched.
    DefaultMutableTreeNode node = nodesByBreakpoint.remove(hit);
    if (node != null) {
      treeModel.removeNodeFromParent(node);
      fireRemoved(hit);
    }
  }

  public final boolean isEmpty() {
    return nodesByBreakpoint.isEmpty();
  }

  public final int size() {
    return nodesByBreakpoint.size();
  }

  /**
   * Gives the earliest added hit still present, since add appends at the end; null when the root
   * has no children.
   */
  public final BreakpointHit getFirstBreakpoint() {
    if (rootNode.getChildCount() > 0) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)rootNode.getChildAt(0);
      return (BreakpointHit)node.getUserObject();
    }
    return null;
  }

  public final TreePath getPathFor(BreakpointHit object) {
    BreakpointHit hit = object;
    return findPath(hit);
  }
}
