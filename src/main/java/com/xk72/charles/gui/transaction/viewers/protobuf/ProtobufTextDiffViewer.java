/*
 * Shows a line diff between the protobuf text of a transaction and the transaction stored in its
 * "Transaction.Diff" property. The property is checked before the parent viewer is asked about
 * either side. Both messages are parsed and formatted to text, then split into lines. A comparison
 * of the two line arrays is handed to a DiffPanel, whose component becomes the view. The outer
 * panel keeps the last shown result until reset.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ProtobufTextDiffViewer extends ProtobufTextViewer {
    private final JPanel panel;
    private final DiffPanel diffRenderer;

    public ProtobufTextDiffViewer() {
        this.diffRenderer = new DiffPanel();
        this.panel = new JPanel(new BorderLayout());
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int i) {
        Transaction otherTransaction;
        // The property is checked first so that a null other transaction never reaches the parent
        // check. Both transactions must then pass the parent's check for the same index.
        return (otherTransaction = (Transaction) transaction.getProperty("Transaction.Diff")) != null &&
               super.acceptsTransaction(otherTransaction, i) && super.acceptsTransaction(transaction, i);
    }

    @Override
    public final ViewResult buildView(Transaction transaction, int i) {
        try {
            Transaction otherTransaction = (Transaction) transaction.getProperty("Transaction.Diff");
            ProtobufViewer protobufMessage;
            ProtobufViewer otherMessage;
            // If either side fails to parse to a message, no view is built and null is returned.
            if ((protobufMessage = super.parseMessage(transaction, i, super.resolveMessageSettings(transaction, i))) == null ||
                (otherMessage = super.parseMessage(otherTransaction, i, super.resolveMessageSettings(otherTransaction, i))) == null) {
                return null;
            }
            String[] lines = formatMessages(protobufMessage.getMessages()).split("\n");
            String[] otherLines = formatMessages(otherMessage.getMessages()).split("\n");
            // The comparison is computed over the two line arrays in the same order they are
            // passed to setDiff.
            List compare = new org.glRW.glRW.glRW.PtVD<>(lines, otherLines).xUFT();
            this.diffRenderer.setDiff(lines, otherLines, compare);
            return new ViewResult(this.diffRenderer.getComponent());
        } catch (Exception e) {
            return createErrorView(transaction, i, e);
        }
    }

    @Override
    public final JComponent getComponent() {
        return this.panel;
    }

    @Override
    protected final void showResult(Transaction transaction, ViewResult result) {
        // Old content is cleared first. A null result leaves the panel empty.
        this.panel.removeAll();
        if (result != null) {
            this.panel.add(result.getMainView(), BorderLayout.CENTER);
        }
    }

    @Override
    public final void reset() {
        super.reset();
        this.diffRenderer.clear();
        this.panel.removeAll();
    }
}
