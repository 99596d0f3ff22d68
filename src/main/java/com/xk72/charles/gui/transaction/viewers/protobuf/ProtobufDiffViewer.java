/*
 * Shows two protobuf transactions side by side as tree tables that are diffed against each other.
 * A transaction is accepted only when it carries a "Transaction.Diff" transaction and the
 * superclass accepts both of them. buildView parses both bodies, pairs their tree models through
 * DiffTreeTableModel, and builds one table per side with the diff renderer and synced scrolling.
 * It places both tables in a single split pane that is kept and reused across builds. showResult
 * then puts the resulting view into contentPanel, which is the component returned to callers.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.ColumnStatesSyncListener;
import com.xk72.charles.gui.lib.ContainerUtils;
import com.xk72.charles.gui.lib.DontShowAgainOption;
import com.xk72.charles.gui.transaction.diff.DiffCharlesTreeCellRenderer;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.diff.TreeNodeComparator;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class ProtobufDiffViewer extends ProtobufTreeViewer {

    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    public ProtobufDiffViewer() {
        // A resize weight of 0.5 gives each side half of any extra width.
        splitPane.setResizeWeight(0.5);
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int mode) {
        // Both the diffed transaction and the transaction itself must pass the superclass check,
        // and a missing diff property rejects the transaction.
        Transaction diffTransaction = (Transaction)transaction.getProperty("Transaction.Diff");
        if (diffTransaction != null && super.acceptsTransaction(diffTransaction, mode) && super.acceptsTransaction(transaction, mode))
            return true;
        return false;
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int mode) {
        try {
            Transaction diffTransaction = (Transaction)transaction.getProperty("Transaction.Diff");

            // If either side fails to parse, the method returns null, and showResult then leaves
            // contentPanel empty.
            ProtobufViewer protobufViewer1 = parseMessage(transaction, mode, resolveMessageSettings(transaction, mode));
            if (protobufViewer1 == null)
                return null;

            ProtobufViewer protobufViewer2 = parseMessage(diffTransaction, mode, resolveMessageSettings(diffTransaction, mode));
            if (protobufViewer2 == null)
                return null;

            // fresh tree models for each transaction
            ProtobufTreeTableModel treeTableModel1 = new ProtobufTreeTableModel(protobufViewer1);
            // Each side gets its own model so the two trees can differ.
            ProtobufTreeTableModel treeTableModel2 = new ProtobufTreeTableModel(protobufViewer2);

            // create the paired diff models
            DiffTreeTableModel[] models = DiffTreeTableModel.createDiffModels(treeTableModel1, treeTableModel2, new TreeNodeComparator());

            // Index 0 of the diff models belongs to the primary transaction and index 1 to the
            // diffed one, matching the order passed to createDiffModels.
            DiffJTreeTable treeTable1 = new DiffJTreeTable(models[0]) {
                @Override
                public void doLayout() {
                    // Columns 0 and 1 are grown to fit their content with a padding of 5, and
                    // column 2 takes the remaining width before the normal layout runs.
                    ContainerUtils.growColumnWidth(this, 0, 5);
                    ContainerUtils.growColumnWidth(this, 1, 5);
                    ContainerUtils.fitColumnToRemaining(this, 2);
                    super.doLayout();
                }
            };

            DiffJTreeTable treeTable2 = new DiffJTreeTable(models[1]) {
                @Override
                public void doLayout() {
                    ContainerUtils.growColumnWidth(this, 0, 5);
                    ContainerUtils.growColumnWidth(this, 1, 5);
                    ContainerUtils.fitColumnToRemaining(this, 2);
                    super.doLayout();
                }
            };

            configureTreeTable(treeTable1, treeTableModel1, transaction);
            // configureTreeTable installs a CharlesTreeCellRenderer. Setting the diff renderer
            // afterwards replaces it, so this order is needed for the diff styling to show.
            treeTable1.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
            treeTable1.prepareStyle();

            // The right-hand table is configured against the diffed transaction, so its popup menu
            // acts on that transaction.
            configureTreeTable(treeTable2, treeTableModel2, diffTransaction);
            treeTable2.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
            treeTable2.prepareStyle();

            // put two scroll panes in SplitPane
            JScrollPane scrollPane1 = new JScrollPane(treeTable1);
            JScrollPane scrollPane2 = new JScrollPane(treeTable2);

            // sync scrolling
            ColumnStatesSyncListener.syncScrollBars(scrollPane1, scrollPane2);

            DontShowAgainOption.linkTrees(treeTable1.getTree(), treeTable2.getTree(), false);

            // The same split pane receives new left and right components on every build, replacing
            // those from the previous build.
            splitPane.setLeftComponent(scrollPane1);
            splitPane.setRightComponent(scrollPane2);

            return new ViewResult(splitPane);
        } catch (Exception exc) {
            // Any exception from parsing or from building the tables becomes an error view rather
            // than propagating.
            return createErrorView(transaction, mode, exc);
        }
    }

    @Override
    public final JComponent getComponent() {
        return contentPanel;
    }

    @Override
    protected final void showResult(Transaction transaction, ViewResult view) {
        // The panel is cleared before adding, so only the latest view is ever shown, and a null
        // view leaves the panel empty.
        contentPanel.removeAll();
        if (view != null)
            contentPanel.add(view.getMainView(), BorderLayout.CENTER);
    }

    @Override
    public final void reset() {
        super.reset();
        contentPanel.removeAll();
    }

}
