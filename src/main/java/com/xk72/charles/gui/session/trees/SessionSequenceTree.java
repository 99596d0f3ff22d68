/*
 * Keeps a flat Swing tree in step with NodeCache. populate makes a SequenceTreeNode root for the
 * session. Each node the cache creates becomes a DefaultMutableTreeNode child inserted at the
 * cache's index, and that tree node is the value NodeCache stores for it. reindexValue removes the
 * stored tree node and updateValue fires nodeChanged on it. getPathFor looks up the stored tree
 * node to build its path from the root.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.gui.session.cache.NodeCache;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class SessionSequenceTree extends NodeCache implements TreeNavigatorModel<ModelNode> {


  /**
   * Built in populate; every hook below depends on it being set.
   */
  private DefaultTreeModel treeModel;

  private DefaultMutableTreeNode rootNode;

  public SessionSequenceTree(Session session, NodeSelectionListener breakpointListener) {
    super(session, breakpointListener);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#populate()
   */
  @Override
  protected final void populate() {
    rootNode = new SequenceTreeNode(this, getSession());
    // Children are explicitly allowed so that insertNodeInto can add under the root.
    rootNode.setAllowsChildren(true);
    treeModel = new DefaultTreeModel(rootNode);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#createValue(com.xk72.charles.model.ModelNode, int)
   */
  @Override
  protected final Object createValue(ModelNode modelNode, int index) {
    DefaultMutableTreeNode value = new DefaultMutableTreeNode(modelNode);
    // insertNodeInto fires the insertion event for views; index must lie between 0 and the root's
    // current child count.
    treeModel.insertNodeInto(value, rootNode, index);
    return value;
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#reindexValue(int, java.lang.Object)
   */
  @Override
  protected final void reindexValue(int index, Object valueObj) {
    // valueObj is the tree node returned earlier by createValue; removing it fires the removal
    // event.
    treeModel.removeNodeFromParent((MutableTreeNode) valueObj);
  }

  /**
   * Returns null when the cache holds no tree node for the node; otherwise the path has two
   * elements, root then the node.
   */
  private synchronized TreePath addDescendants(ModelNode node) {
    DefaultMutableTreeNode valueNode = (DefaultMutableTreeNode) getValue(node);
    if (valueNode != null) {
      return new TreePath(valueNode.getPath());
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TreeNavigatorModel#getTreeModel()
   */
  @Override
  public final TreeModel getTreeModel() {
    return treeModel;
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#updateValue(com.xk72.charles.model.ModelNode, java.lang.Object)
   */
  @Override
  protected final void updateValue(ModelNode modelNode, Object value) {
    // value is the DefaultMutableTreeNode stored for this node, so only its row is repainted.
    treeModel.nodeChanged((TreeNode) value);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TreeNavigatorModel#getPathFor(java.lang.Object)
   */
  @Override
  public final TreePath getPathFor(ModelNode value) {
    return addDescendants((ModelNode) value);
  }
}
