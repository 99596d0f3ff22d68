/*
 * Shows a JavaScript body as formatted text in the pane viewer supplied to PaneViewerBase.
 * acceptsTransaction requires a content type that BodyDecoder treats as JavaScript, plus a body.
 * buildView reformats the body text with JavaScriptFormatter before display.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.FieldsProvider;
import com.xk72.charles.gui.transaction.viewers.lib.ViewResult;
import com.xk72.charles.lib.BodyDecoder;
import com.xk72.charles.model.Transaction;
import com.renleto.util.JavaScriptFormatter;

public class JavaScriptBodyViewer extends PaneViewerBase {

    public JavaScriptBodyViewer() {
        // The public constructor uses the non-strict viewer. Subclasses can pass strict through
        // the protected constructor to JavaScriptViewer.
        this(false);
    }

    protected JavaScriptBodyViewer(boolean strict) {
        super(new JavaScriptViewer(strict));
    }

    @Override
    public final ViewerContentType getContentType() {
        return ViewerContentType.JAVASCRIPT;
    }

    @Override
    public final String getTitle() {
        return "JavaScript";
    }

    @Override
    public boolean acceptsTransaction(Transaction transaction, int index) {
        return BodyDecoder.isJavaScript(FieldsProvider.getHeaderText(transaction, index)) && hasBody(transaction, index);
    }

    @Override
    protected ViewResult buildView(Transaction transaction, int index) {
        String bodyText = getBodyText(transaction, index);
        // When no body text is available, no view is returned.
        if (bodyText != null) {
            return createView(JavaScriptFormatter.format(bodyText));
        }
        return null;
    }
}
