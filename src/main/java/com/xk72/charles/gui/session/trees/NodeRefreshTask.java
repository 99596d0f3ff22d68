package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

/**
 * Task to update the value of a node in the tree structure.
 */
final class NodeRefreshTask implements Runnable {

  private SessionStructureTreeBuilder builder;

  private ModelNode node;

  NodeRefreshTask(SessionStructureTreeBuilder builder, ModelNode node) {
    this.builder = builder;
    this.node = node;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    // update the node directly
    builder.treeStructure.nodeChanged(node);
  }
}
