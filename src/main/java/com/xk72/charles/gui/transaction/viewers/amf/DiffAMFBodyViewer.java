/*
 * Compares the AMF body of a transaction with the transaction stored in its "Transaction.Diff"
 * property, side by side. buildView parses both with the inherited createView and builds one
 * AMFTreeModel per side. DiffTreeTableModel.createDiffModels then pairs them into two diff models.
 * Each side gets the shared configureTable setup plus a diff renderer, and the scroll bars of the
 * two sides are synced. The split pane is created once and reused; showResult and reset change
 * what the outer panel holds.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.evtavia.amf.AmfMessage;
import com.xk72.charles.gui.lib.ColumnStatesSyncListener;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.transaction.diff.DiffCharlesTreeCellRenderer;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.diff.TreeNodeComparator;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.NamedTreeNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class DiffAMFBodyViewer
	extends AMFBodyViewer
{

	/**
	 * This is the component returned by getComponent; showResult replaces its content and reset
	 * empties it.
	 */
	private final JPanel panel;
	private final JSplitPane splitPane;

	public DiffAMFBodyViewer()
	{
		super();
		this.panel = new JPanel(new BorderLayout());
		this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// A resize weight of 0.5 splits extra width evenly between the two sides.
		this.splitPane.setResizeWeight(0.5);
	}

	public final boolean acceptsTransaction(final Transaction tx, final int txSliceIndex)
	{
		final Transaction diff;
		// Accepted only when a diff transaction is attached and both it and this transaction pass
		// the AMF content-type check for the same slice.
		return (diff = (Transaction) tx.getProperty("Transaction.Diff")) != null
				&& super.acceptsTransaction(diff, txSliceIndex)
				&& super.acceptsTransaction(tx, txSliceIndex);
	}

  public final ViewResult buildView(final Transaction selTx, final int viewOfs) {
    try {
      final Transaction diff = (Transaction)selTx.getProperty("Transaction.Diff");
      Object leftCand;
      Object rightCand;
      // Short-circuit: the diff transaction is parsed only when the selected one yields a value,
      // and a null on either side gives a null result.
      if ((leftCand = createView(selTx, viewOfs)) != null && (rightCand = createView(diff, viewOfs)) != null) {
        final AMFTreeModel leftTree;
        final AMFTreeModel rightTree;
        if (leftCand instanceof AmfMessage && rightCand instanceof AmfMessage) {
          leftTree = new AMFTreeModel(leftCand);
          rightTree = new AMFTreeModel(rightCand);
        } else if (leftCand instanceof AmfMessage || rightCand instanceof AmfMessage) {
          return createLabelResult("Incompatible AMF streams for compare.");
        } else {
          leftTree = new AMFTreeModel(new NamedTreeNode("AMF Object", leftCand));
          rightTree = new AMFTreeModel(new NamedTreeNode("AMF Object", rightCand));
        }
        // combined[0] is shown in the left table and combined[1] in the right, built with a
        // TreeNodeComparator.
        final DiffTreeTableModel[] combined = DiffTreeTableModel.createDiffModels(leftTree, rightTree, new TreeNodeComparator());
        final DiffJTreeTable leftTable = new DiffJTreeTable(combined[0]) {
          public void doLayout() {
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.growColumnWidth(this, 1, 5);
            ContainerUtils.fitColumnToRemaining(this, 2);
            super.doLayout();
          }
        };
        final DiffJTreeTable rightTable = new DiffJTreeTable(combined[1]) {
          public void doLayout() {
            ContainerUtils.growColumnWidth(this, 0, 5);
            ContainerUtils.growColumnWidth(this, 1, 5);
            ContainerUtils.fitColumnToRemaining(this, 2);
            super.doLayout();
          }
        };
        // configureTable installs a CharlesTreeCellRenderer, so the diff renderer must be set
        // afterwards to replace it.
        configureTable(leftTable, leftTree, selTx);
        leftTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
        leftTable.prepareStyle();
        // The right side is configured with the diff transaction, not the selected one, so its
        // mouse listener works against that transaction.
        configureTable(rightTable, rightTree, diff);
        rightTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
        rightTable.prepareStyle();
        final JScrollPane leftScroll = new JScrollPane(leftTable);
        final JScrollPane rightScroll = new JScrollPane(rightTable);
        ColumnStatesSyncListener.syncScrollBars(leftScroll, rightScroll);
        DontShowAgainOption.linkTrees(leftTable.getTree(), rightTable.getTree(), false);
        splitPane.setLeftComponent(leftScroll);
        splitPane.setRightComponent(rightScroll);
        // The same splitPane instance is returned each time; setting its left and right components
        // replaces the previous scroll panes.
        return new ViewResult(splitPane);
      } else {
        return null;
      }
    } catch (IOException e) {
      return createErrorView(selTx, viewOfs, e);
    }
  }

	public final JComponent getComponent()
	{
		return this.panel;
	}

	/**
	 * The previous view is removed before the new one is added, so the panel holds at most one
	 * view, and a null result leaves it empty.
	 */
	protected final void showResult(final Transaction selTx, final ViewResult resultView)
	{
		this.panel.removeAll();
    if (resultView != null) {
      this.panel.add(resultView.getMainView(), BorderLayout.CENTER);
    }
	}

	public final void reset()
	{
		super.reset();
		this.panel.removeAll();
	}

}
