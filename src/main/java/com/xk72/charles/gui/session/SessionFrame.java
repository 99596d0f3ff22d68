/*
 * Concrete session frame that shows selected model nodes in one of four viewers. Transactions,
 * editable transactions and paths each have a detail panel, and multiple selections go to a
 * summary panel. Each show method loads the content into its panel and then makes that panel the
 * current view. Clearing and look-and-feel updates reach all four panels as well as the parent
 * frame.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.frames.ComposeTransactionFrame;
import com.xk72.charles.gui.transaction.frames.ListTransactionFrame;
import com.xk72.charles.gui.transaction.frames.PathViewFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.io.File;

import javax.swing.SwingUtilities;

public class SessionFrame extends AbstractSessionFrame implements NodeSelectionListener {

    /**
     * Shared by all frames: each frame built without a file takes the next number, so the first is
     * titled "Session 1" and the next "Session 2".
     */
    private static int sessionCount = 1;
    TransactionViewFrame transactionViewPanel;
    private ComposeTransactionFrame editableTransactionViewPanel;
    private PathViewFrame pathViewPanel;
    private ListTransactionFrame summaryViewPanel;

    public SessionFrame(Session session) {
        super(session, "Session " + sessionCount++);
    }

    public SessionFrame(Session session, File file) {
        super(session, file);
    }

    @Override
    protected void init() {
        transactionViewPanel = new TransactionViewFrame(this);
        editableTransactionViewPanel = new ComposeTransactionFrame(this);
        pathViewPanel = new PathViewFrame(this);
        summaryViewPanel = new ListTransactionFrame(this);

        // Orientation changes are routed to SelectedIndexListener, and the transaction panel
        // starts with the frame's current orientation as its view mode.
        addPropertyChangeListener("orientation", new SelectedIndexListener(this));

        transactionViewPanel.setViewMode(getOrientation());

        super.init();
    }

    private void showTransaction(Transaction session) {
        transactionViewPanel.setContent(session);
        setCurrentViewPanel(transactionViewPanel);
    }

    private void showEditableTransaction(EditableTransaction session) {
        editableTransactionViewPanel.setContent(session);
        setCurrentViewPanel(editableTransactionViewPanel);
    }

    private void showPath(Path session) {
        pathViewPanel.setContent(session);
        setCurrentViewPanel(pathViewPanel);
    }

    private void showSummary(ModelNode[] session) {
        summaryViewPanel.setContent(session);
        setCurrentViewPanel(summaryViewPanel);
    }

    @Override
    protected void viewModelNode(ModelNode modelNode) {
        // A node of any other type leaves the current view unchanged.
        if (modelNode instanceof Transaction) {
            showTransaction((Transaction)modelNode);
        } else if (modelNode instanceof EditableTransaction) {
            showEditableTransaction((EditableTransaction)modelNode);
        } else if (modelNode instanceof Path) {
            showPath((Path)modelNode);
        }
    }

    @Override
    protected void viewModelNodes(ModelNode[] session) {
        showSummary(session);
    }

    @Override
    public void select(ModelNodeHit hit) {
        super.select(hit);
        // Showing the hit is queued on the Swing event thread, so it runs after super.select and
        // the rest of the current event have finished.
        SwingUtilities.invokeLater(new ShowHitRunnable(this, hit));
    }

    @Override
    protected void clearViewer() {
        // Every panel is refreshed before the parent frame clears the viewer.
        transactionViewPanel.refresh();
        editableTransactionViewPanel.refresh();
        pathViewPanel.refresh();
        summaryViewPanel.refresh();
        super.clearViewer();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The null checks let updateUI run before init has created the panels.
        if (transactionViewPanel != null) SwingUtilities.updateComponentTreeUI(transactionViewPanel.getComponent());
        if (editableTransactionViewPanel != null) SwingUtilities.updateComponentTreeUI(editableTransactionViewPanel.getComponent());
        if (pathViewPanel != null) SwingUtilities.updateComponentTreeUI(pathViewPanel.getComponent());
        if (summaryViewPanel != null) SwingUtilities.updateComponentTreeUI(summaryViewPanel.getComponent());
    }
}
