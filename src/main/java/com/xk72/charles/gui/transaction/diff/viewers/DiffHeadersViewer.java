/*
 * Shows the header text of a transaction and of the transaction stored under its
 * "Transaction.Diff" property as a line-by-line comparison in a DiffPanel. displayTransaction
 * turns each side's Fields into text and splits it on newlines. It passes both line arrays, with
 * the list returned by PtVD.xUFT, to the panel.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

public final class DiffHeadersViewer extends FieldsProvider {
    private final DiffPanel panel;

    public DiffHeadersViewer() {
        this.panel = new DiffPanel();
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int path) {
        // Accepts every transaction, because missing headers are shown as empty text rather than
        // refused.
        return true;
    }

    @Override
    public final String getTitle() {
        return "Headers";
    }

    @Override
    public final int getCapabilities() {
        return 4;
    }

    @Override
    public final void displayTransaction(Transaction transaction, int path) {
        Transaction transaction2 = (Transaction) transaction.getProperty("Transaction.Diff");
        Fields f1 = FieldsProvider.getHeaders(transaction, path);
        Fields f2 = FieldsProvider.getHeaders(transaction2, path);

        // A side with no headers becomes empty text, which split turns into one empty line rather
        // than an empty array.
        String text = f1 != null ? f1.toString() : "";
        String text2 = f2 != null ? f2.toString() : "";
        String[] lines = text.split("\n");
        String[] lines2 = text2.split("\n");

        List changes = new org.glRW.glRW.glRW.PtVD<>(lines, lines2).xUFT();
        panel.setDiff(lines, lines2, changes);
    }

    @Override
    public final void addMouseListener(MouseListener listener) {
        // Listeners go on the panel's component, the same one getComponent returns.
        panel.getComponent().addMouseListener(listener);
    }

    @Override
    public final void reset() {
        this.panel.clear();
    }

    @Override
    public final JComponent getComponent() {
        return this.panel.getComponent();
    }
}
