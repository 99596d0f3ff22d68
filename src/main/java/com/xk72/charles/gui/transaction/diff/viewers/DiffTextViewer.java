/*
 * Compares the decoded body text of a transaction with that of the transaction under its
 * "Transaction.Diff" property, line by line, in a DiffPanel. BodyDecoder.decodeText decodes each
 * body using the headers of its own transaction. The text is then split on newlines and handed,
 * with the list from PtVD.xUFT, to the panel.
 */
package com.xk72.charles.gui.transaction.diff.viewers;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

public final class DiffTextViewer extends FieldsProvider {
    private final DiffPanel panel;

    public DiffTextViewer() {
        this.panel = new DiffPanel();
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int path) {
        // Only the first transaction's body is checked here; the other side may still lack a body
        // and is then shown as empty text.
        return getBody(transaction, path) != null;
    }

    @Override
    public final String getTitle() {
        return "Text";
    }

    @Override
    public final void displayTransaction(Transaction transaction, int path) {
        Transaction transaction2 = (Transaction) transaction.getProperty("Transaction.Diff");
        Fields fields = FieldsProvider.getHeaders(transaction, path);
        byte[] body = getBody(transaction, path);
        Fields fields2 = FieldsProvider.getHeaders(transaction2, path);
        byte[] body2 = getBody(transaction2, path);
        // Decoding pairs each body with the headers of the same transaction, never with the other
        // side's headers.
        String text = body != null ? BodyDecoder.decodeText(fields, body) : "";
        String text2 = body2 != null ? BodyDecoder.decodeText(fields2, body2) : "";
        // Splitting on "\n" alone leaves any "\r" at the ends of lines, and an empty text yields a
        // single empty line.
        String[] lines = text.split("\n");
        String[] lines2 = text2.split("\n");
        List changes = new org.glRW.glRW.glRW.PtVD<>(lines, lines2).xUFT();
        panel.setDiff(lines, lines2, changes);
    }

    @Override
    public final void addMouseListener(MouseListener listener) {
        panel.getComponent().addMouseListener(listener);
    }

    @Override
    public final void reset() {
        panel.clear();
    }

    @Override
    public final JComponent getComponent() {
        return panel.getComponent();
    }
}
