package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

/**
 * <p>Panel for showing path details, using the same summary as in the
 * overview, with the host and path added.</p>
 */
public final class ValidatorPathPanel extends ValidatorSummaryPanel {
  private DefaultTreeTableNode hostNode, pathNode;

  @Override
  protected final void buildTree() {
    hostNode = new DefaultTreeTableNode("Host");
    pathNode = new DefaultTreeTableNode("Path");

    this.rootNode.add(hostNode);
    this.rootNode.add(pathNode);

    super.buildTree();
  }

  @Override
  public final void setNodes(ModelNode[] nodes) {
    // Only the first node is read, and it must be a Path. Null clears both rows.
    if(nodes != null) {
      Path path = (Path)nodes[0];
      hostNode.setValue(path.getHost());
      pathNode.setValue(path.getFullPathName());
    } else {
      hostNode.setValue("");
      pathNode.setValue("");
    }

    // The summary counts still cover every node given.
    super.setNodes(nodes);
  }
}
