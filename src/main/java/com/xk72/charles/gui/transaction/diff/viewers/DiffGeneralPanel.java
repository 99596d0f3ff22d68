/*
 * Shows two transactions side by side as tree tables inside a horizontal split pane. setNodes
 * takes the transaction at path[0] and the one stored under its "Transaction.Diff" property, and
 * hands each to its own TransactionOverviewPanel. It then builds paired DiffTreeTableModels from
 * the two viewers' tree models. Each call puts a fresh DiffJTreeTable in a scroll pane on each
 * side and links their scroll bars and trees. The split pane is created once and is the component
 * given to the host.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.lib.ColumnStatesSyncListener;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.general.TransactionOverviewPanel;
import com.xk72.charles.gui.transaction.general.TreeTableViewPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class DiffGeneralPanel extends TreeTableViewPanel {
    private final TransactionOverviewPanel leftViewer, rightViewer;
    private final JSplitPane splitPane;

    public DiffGeneralPanel(TransactionOverviewPanel leftViewer, TransactionOverviewPanel rightViewer) {
        this.leftViewer = leftViewer;
        this.rightViewer = rightViewer;
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.5 splits any extra width evenly, so both sides grow by the same
        // amount as the window widens.
        splitPane.setResizeWeight(0.5);
        // Stores this panel on the component under a client property key, so code holding only the
        // split pane can reach the panel.
        splitPane.putClientProperty("myClientProperty", this);
    }

    @Override
    public final Component getComponent() {
        return splitPane;
    }

    @Override
    public final void setNodes(ModelNode[] path) {
        super.setNodes(path);
        // path must hold at least one node and path[0] must be a Transaction, otherwise the index
        // or the cast throws.
        Transaction transaction = (Transaction) path[0];
        Transaction transaction2 = (Transaction) transaction.getProperty("Transaction.Diff");

        leftViewer.setNodes(new ModelNode[]{transaction});
        rightViewer.setNodes(new ModelNode[]{transaction2});

        // The viewers must get their nodes first, because the diff models are built from the tree
        // models those viewers now hold; element 0 feeds the left table and element 1 the right.
        DiffTreeTableModel[] models = DiffTreeTableModel.createDiffModels(leftViewer.getTreeModel(), rightViewer.getTreeModel());

        DiffJTreeTable leftTable = new DiffJTreeTable(models[0]) {
            @Override
            public void doLayout() {
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.fitColumnToRemaining(this, 1);
                super.doLayout();
            }
        };
        JScrollPane leftScrollPane = createScrollPane(leftTable);
        leftTable.prepareStyle();

        DiffJTreeTable rightTable = new DiffJTreeTable(models[1]) {
            @Override
            public void doLayout() {
                ContainerUtils.growColumnWidth(this, 0, 5);
                ContainerUtils.fitColumnToRemaining(this, 1);
                super.doLayout();
            }
        };
        JScrollPane rightScrollPane = createScrollPane(rightTable);
        rightTable.prepareStyle();

        // Syncing the scroll bars keeps the same rows in view on both sides while scrolling.
        ColumnStatesSyncListener.syncScrollBars(leftScrollPane, rightScrollPane);
        DontShowAgainOption.linkTrees(leftTable.getTree(), rightTable.getTree(), true);

        // Setting both components replaces whatever tables the previous setNodes call installed.
        splitPane.setLeftComponent(leftScrollPane);
        splitPane.setRightComponent(rightScrollPane);
    }

    @Override
    public final void clear() {
        super.clear();
        leftViewer.refresh();
        rightViewer.refresh();
    }
}
