/*
 * Concrete wrapped XML view that uses SyntaxScanHelper as its scanning step and switches error
 * wave underlining on or off from a Boolean property stored on the document under the key
 * "errorHighlighting".
 */
package com.xk72.charles.gui.lib.wrapping;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleContext;

import org.bounce.text.SyntaxHighlightingScanner;
import org.bounce.text.xml.XMLScanner;

public final class ErrorHighlightingView extends SyntaxHighlightWrappedView {
    public ErrorHighlightingView (XMLScanner scanner, StyleContext context, Element element) {
        super(scanner, context, element);
    }

    @Override
    protected final void scanTo (SyntaxHighlightingScanner scanner, Document doc, int pos, int length) {
        SyntaxScanHelper.scanTo(scanner, doc, pos, length);
    }

    @Override
    protected final boolean isErrorHighlighting() {
        // A missing property means off, so documents that never set it draw no error waves.
        Object o = getDocument().getProperty("errorHighlighting");
        if (o != null) {
            return (Boolean) o;
        }
        return false;
    }
}
