/*
 * Summarises a selection of model nodes as five name/value rows in a tree-table. The constructor
 * declares the Name and Value columns and builds the rows through the overridable addNodes.
 * setNodes fills the values and fires a model change so the view redraws, and refresh blanks them
 * by passing null.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableRow;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.Date;

/**
 * Overview rows for any selection of nodes: the number of requests, their time span and sizes.
 * Subclasses add their own rows in addNodes before calling super.
 */
public class NodeDetailPanel extends DetailViewModel
{
  protected DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
  private final TreeTableRow treeModel = new TreeTableRow(rootNode);
  private DefaultTreeTableNode requestsNode, timingNode, durationNode, requestSizeNode, responseSizeNode;

  public NodeDetailPanel()
  {
    treeModel.addColumn("Name");
    treeModel.addColumn("Value", String.class);

    // Called from the constructor, so subclass fields set in their addNodes must have no
    // initialiser.
    addNodes();
  }

  protected void addNodes()
  {
    requestsNode = new DefaultTreeTableNode("Requests");
    timingNode = new DefaultTreeTableNode("Timing");
    durationNode = new DefaultTreeTableNode("Duration");
    requestSizeNode = new DefaultTreeTableNode("Request Size");
    responseSizeNode = new DefaultTreeTableNode("Response Size");
    rootNode.add(requestsNode);
    rootNode.add(timingNode);
    rootNode.add(durationNode);
    rootNode.add(requestSizeNode);
    rootNode.add(responseSizeNode);
  }

  @Override
  public final TreeTableModel getTreeModel()
  {
    return treeModel;
  }

  @Override
  public void setNodes(ModelNode[] nodes)
  {
    // A null array blanks every value, whereas an empty array shows zero requests, dashes for
    // timing and duration, and zero sizes.
    if (nodes != null)
    {
      long requests = 0, requestSize = 0, responseSize = 0;
      Date start = null, end = null;
      for (ModelNode node : nodes)
      {
        // Requests are counted by walking down to Transaction nodes, but the sizes come from each
        // selected node's own totals.
        requests += countTransactions(node);
        requestSize += node.getTotalRequestSize();
        responseSize += node.getTotalResponseSize();
        Date nodeStart = node.getEarliestStartTime();
        Date nodeEnd = node.getLatestTime();
        // Keeps the earliest start and the latest end across all nodes, skipping missing times;
        // for example, starts of 1000 and 4000 ms with ends of 3000 and 9000 ms give 1000 to 9000,
        // a duration of 8000 ms.
        if (nodeStart != null && (start == null || nodeStart.before(start)))
          start = nodeStart;
        if (nodeEnd != null && (end == null || nodeEnd.after(end)))
          end = nodeEnd;
      }
      requestsNode.setValue(String.valueOf(requests));
      // If either bound is missing, because no node had a time, timing and duration both show a
      // dash.
      timingNode.setValue(start != null && end != null ? formatTimeRange(start.getTime(), end.getTime()) : "-");
      durationNode.setValue(start != null && end != null ? formatter.formatDuration(end.getTime() - start.getTime()) : "-");
      requestSizeNode.setValue(formatter.formatSize(requestSize));
      responseSizeNode.setValue(formatter.formatSize(responseSize));
    }
    else
    {
      requestsNode.setValue("");
      timingNode.setValue("");
      durationNode.setValue("");
      requestSizeNode.setValue("");
      responseSizeNode.setValue("");
    }
    treeModel.fireModelChanged();
  }

  @Override
  public void refresh()
  {
    setNodes((ModelNode[]) null);
  }

  /**
   * A Transaction counts as one without looking at its children; any other node sums its children
   * recursively, so a node without children counts zero.
   */
  private static long countTransactions(ModelNode node)
  {
    if (node instanceof Transaction)
      return 1;
    long count = 0;
    for (ModelNode child : node.getChildren())
      count += countTransactions(child);
    return count;
  }
}
