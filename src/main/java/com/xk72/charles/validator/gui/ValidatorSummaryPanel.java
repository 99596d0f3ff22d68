/*
 * Tree table of validation counts for a set of nodes. It has a Requests row with Valid, Invalid,
 * Failed and Waiting children, followed by Warnings and Errors rows. buildTree creates the rows
 * once, from the constructor. setNodes fills every value from a fresh ValidationCounter and then
 * fires a model change.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.gui.transaction.general.DetailViewModel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidationCounter;

/**
 * <p>This panel shows the number of requests by validation state, and the
 * numbers of warnings and errors.</p>
 */
public class ValidatorSummaryPanel extends DetailViewModel {
  /**
   * Protected so that a subclass's buildTree can add rows before calling this one, which places
   * those rows above Requests.
   */
  protected DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
  private final TreeTableRow treeModel = new TreeTableRow(rootNode);
  private       DefaultTreeTableNode requestsNode, warningsNode, errorsNode;

  public ValidatorSummaryPanel() {
    treeModel.addColumn("Name");
    treeModel.addColumn("Value", String.class);

    // buildTree can be overridden and runs inside this constructor, before any subclass field
    // initialisers or constructor body.
    buildTree();
  }

  protected void buildTree() {
    requestsNode = createRequestsNode();
    rootNode.add(requestsNode);

    warningsNode = new DefaultTreeTableNode("Warnings");
    rootNode.add(warningsNode);

    errorsNode   = new DefaultTreeTableNode("Errors");
    rootNode.add(errorsNode);
  }


  @Override
  public final TreeTableModel getTreeModel() { return treeModel; }

  @Override
  public void setNodes(ModelNode[] nodes) {
    ValidationCounter vc = new ValidationCounter();
    if(nodes != null) {
      vc.addNodes(nodes);
    }

    // The child indexes follow the order in createRequestsNode, so reordering those rows needs
    // matching changes here. Waiting is the total minus the complete count: 10 transactions with 7
    // complete shows 3.
    requestsNode.setValue(new Integer(vc.getTransactionCount()));
    ((DefaultTreeTableNode)requestsNode.getChildAt(0)).setValue(new Integer(vc.getValidCount()));
    ((DefaultTreeTableNode)requestsNode.getChildAt(1)).setValue(new Integer(vc.getInvalidCount()));
    ((DefaultTreeTableNode)requestsNode.getChildAt(2)).setValue(new Integer(vc.getFailedCount()));
    ((DefaultTreeTableNode)requestsNode.getChildAt(3)).setValue(new Integer(vc.getTransactionCount() - vc.getCompleteCount()));

    warningsNode.setValue(new Integer(vc.getWarningCount()));
    errorsNode.setValue(new Integer(vc.getErrorCount()));

    treeModel.fireModelChanged();
  }

  @Override
  public final void refresh() {
    // A null array adds nothing to the counter, so the rows show the counts of an empty counter.
    setNodes((ModelNode[])null);
  }

  private static DefaultTreeTableNode createRequestsNode() {
    DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Requests");
    rootNode.add(new DefaultTreeTableNode("Valid"));
    rootNode.add(new DefaultTreeTableNode("Invalid"));
    rootNode.add(new DefaultTreeTableNode("Failed"));
    rootNode.add(new DefaultTreeTableNode("Waiting"));
    return rootNode;
  }
}
