package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.model.Transaction;
import com.app.proxy.Fields;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Copies the decoded response body, as an image when it is one and as text otherwise.
 */
public class CopyToClipboardAction$Response extends CopyToClipboardAction
{
    private final Transaction transaction;

    public CopyToClipboardAction$Response(Transaction transaction)
    {
        super("Copy Response");
        this.transaction = transaction;
    }

    protected Transferable getBody()
    {
        final Fields respHeader = transaction.getResponseHeader();
        final long bodySize = transaction.getResponseSize();
        // The image path needs a response header and a non-empty body; anything else falls through
        // to the text form.
        if (respHeader != null && bodySize > 0 && ImageBodyViewer.isImageResponse(transaction))
        {
            return new ImageTransferable(transaction.getDecodedResponseBody());
        }
        else
        {
            final String s = transaction.getDecodedResponseBodyAsString();
            if (s != null)
                return new StringSelection(s);
        }
        // Returns null when no text is available, and then the base action copies nothing.
        return null;
    }

}
