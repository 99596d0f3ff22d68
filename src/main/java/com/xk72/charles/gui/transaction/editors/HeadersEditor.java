/*
 * Lets the user edit a transaction's headers as plain text. buildView shows the headers with
 * normalized line endings and keeps a clone of them. A DocumentChangeForwarder is attached to the
 * text area's document. commitText reparses the text into that clone and refreshes the attached
 * Refreshable. setActive parses the text into the transaction's own headers and, for request rows,
 * also calls updateParsedRequestFields; a parse failure makes it return false and shows an error
 * unless the call is silent.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.Refreshable;
import com.xk72.charles.gui.transaction.viewers.ViewerStateListener;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.renleto.util.Strings;

public final class HeadersEditor extends AbstractScrollPaneTransactionViewer implements ViewerStateListener {
    private final BetterTextArea textArea;
    private Transaction transaction;
    private int row;
    private Fields originalFields;
    /**
     * Volatile, so a change made by attach or detach is visible to whichever thread calls
     * commitText.
     */
    private volatile Refreshable listener;

    public HeadersEditor() {
        super();
        textArea = new BetterTextArea();
        textArea.setEditable(true);
        // Every change to the document is passed to a DocumentChangeForwarder that holds this
        // editor.
        textArea.getDocument().addDocumentListener(new DocumentChangeForwarder(this));
        UIUtils.styleTextComponent(textArea);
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
    public final ViewResult buildView(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        Fields fields = FieldsProvider.getHeaders(transaction, row);
        if (fields != null) {
            // commitText parses into this clone, not into the transaction's headers; only
            // setActive writes those.
            originalFields = fields.clone();
            String text = Strings.normalizeLineEndings(fields.toString());
            textArea.setText(text);
            return new ViewResult(textArea);
        }
        // Without headers the area is cleared, and the clone from the previous transaction stays
        // in place.
        textArea.setText("");
        return new ViewResult(textArea);
    }

    @Override
    public final void reset() {
        super.reset();
        // With no transaction, setActive skips writing the text back.
        transaction = null;
    }

    @Override
    public final boolean acceptsTransaction(Transaction transaction, int path) {
        return true;
    }

    @Override
    public final int getTabOrder() {
        return 200;
    }

    @Override
    public final boolean setActive(boolean silent) {
        if (!super.setActive(silent)) {
            return false;
        }
        if (transaction != null) {
            Fields fields = FieldsProvider.getHeaders(transaction, row);
            if (fields != null) {
                if (fields instanceof HttpFields) {
                    try {
                        String text = textArea.getText();
                        ((HttpFields) fields).parse(text);
                        if ((row & 1) != 0) {   // if this is a request
                            transaction.updateParsedRequestFields();
                        }
                    } catch (Exception e) {
                        if (!silent) {
                            CharlesContext.getInstance().error("Failed to parse headers: " + e.getMessage());
                        }
                        return false;
                    }
                } else {
                    throw new IllegalStateException("HeadersEditor only supports HttpFields");
                }
            }
        }
        return true;
    }

    @Override
    public final void attach(Refreshable refreshable) {
        this.listener = refreshable;
    }

    @Override
    public final void detach() {
        listener = null;
    }

    protected final void commitText() {
        // Reading the field once means a detach during this call cannot null it between the check
        // and the refresh.
        Refreshable l = listener;
        if (l != null) {
            String text = textArea.getText();
            try {
                // refresh runs only after a successful parse; a failure skips it and nothing is
                // reported.
                parseText(text);
                l.refresh();
            } catch (Throwable e) {
            }
        }
    }

    private void parseText(String text) throws Fields.ParseException {
        originalFields.parse(text);
    }
}
