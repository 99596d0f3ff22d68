/*
 * Clipboard payload that offers one fixed string, in the plain string flavor only.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.TransferHandler;

final class StringTransferable implements Transferable
{
    private String text;
    private String source;
    private TransferHandler owner;

    StringTransferable(final TransferHandler owner, final String text) {
        this.source = text;
        this.text = this.source;
    }

    /**
     * Only DataFlavor.stringFlavor matches, so a target asking for any other flavor gets nothing
     * from this payload.
     */
    @Override
    public final boolean isDataFlavorSupported(final DataFlavor dataFlavor) {
        return DataFlavor.stringFlavor.equals(dataFlavor);
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.stringFlavor };
    }

    @Override
    public final Object getTransferData(final DataFlavor dataFlavor) throws UnsupportedFlavorException {
        // An unsupported flavor is rejected with UnsupportedFlavorException instead of a null
        // result, as the Transferable contract expects.
        if (!this.isDataFlavorSupported(dataFlavor)) {
            throw new UnsupportedFlavorException(dataFlavor);
        }
        return this.text;
    }
}
