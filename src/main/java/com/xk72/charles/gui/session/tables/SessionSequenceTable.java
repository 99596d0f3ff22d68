/*
 * Keeps a Swing table model in step with the node list that NodeCache maintains for a session.
 * populate wraps the cached nodes list in a SessionSequenceTableModel. The createValue,
 * reindexValue and updateValue hooks then fire row inserted, deleted and updated events at the
 * index NodeCache gives. The navigator also asks it for the table model, a row sorter and a node's
 * row index. Every hook dereferences tableModel, so populate must have run first.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.TableNavigatorModel;
import com.xk72.charles.gui.session.cache.NodeCache;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class SessionSequenceTable extends NodeCache implements TableNavigatorModel<ModelNode> {

  /**
   * Null until populate runs; afterwards it views the same list NodeCache edits.
   */
  private SessionSequenceTableModel tableModel;

  public SessionSequenceTable(Session session, NodeSelectionListener breakpointListener) {
    super(session, breakpointListener);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#populate()
   */
  @Override
  protected final void populate() {
    // The model keeps this list reference, so rows follow NodeCache's edits; the hooks below only
    // have to fire the matching events.
    tableModel = new SessionSequenceTableModel(nodes);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#createValue(com.xk72.charles.model.ModelNode, int)
   */
  @Override
  protected final Object createValue(ModelNode modelNode, int index) {
    // trigger a table row added event
    tableModel.fireTableRowsInserted(index, index);
    // The cache's value for each node is this object itself, because a table row needs no per-node
    // component; only the insert event matters.
    return this;
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#reindexValue(int, java.lang.Object)
   */
  @Override
  protected final void reindexValue(int index, Object valueObj) {
    // trigger a table row removed event
    tableModel.fireTableRowsDeleted(index, index);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TableNavigatorModel#getTreeModel()
   */
  @Override
  public final TableModel getTreeModel() {
    return tableModel;
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TableNavigatorModel#getRowSorter()
   */
  @Override
  public final RowSorter<? extends TableModel> getRowSorter() {
    // Each call builds a fresh sorter. Columns are disabled by enum ordinal, which equals the
    // column index because the model's columns are TransactionField.values() in order.
    TableRowSorter<SessionSequenceTableModel> rowSorter = new TableRowSorter<SessionSequenceTableModel>(tableModel);
    rowSorter.setSortable(TransactionField.ICON.ordinal(), false);
    rowSorter.setSortable(TransactionField.INFO.ordinal(), false);
    rowSorter.setSortable(TransactionField.NOTES.ordinal(), false);
    return rowSorter;
  }

  /**
   * Row index of a node as NodeCache.indexOfNode reports it; both the update event and getRowIndex
   * rely on it.
   */
  private int addDescendants(ModelNode node) {
    return indexOfNode(node);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.session.cache.NodeCache#updateValue(com.xk72.charles.model.ModelNode, java.lang.Object)
   */
  @Override
  protected final void updateValue(ModelNode modelNode, Object value) {
    // Only the changed row is repainted, e.g. a node at index 4 fires an update for rows 4 to 4.
    int nodeIndex = addDescendants(modelNode);
    tableModel.fireTableRowsUpdated(nodeIndex, nodeIndex);
  }

  /* (non-Javadoc)
   * @see com.xk72.charles.gui.navigator.TableNavigatorModel#getRowIndex(java.lang.Object)
   */
  @Override
  public final int getRowIndex(ModelNode value) {
    return addDescendants((ModelNode) value);
  }
}
