/*
 * Wraps one image for the clipboard or drag and drop, and offers it only as the standard image
 * flavor.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

final class ImageTransferable implements Transferable
{
    private final Image image;

    public ImageTransferable(final Image image)
    {
        this.image = image;
    }

    @Override
    public final Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException
    {
        // A null flavor is also answered with the image; any flavor other than imageFlavor throws
        // UnsupportedFlavorException.
        if (flavor == null || isDataFlavorSupported(flavor))
            return image;
        else
            throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors()
    {
        // The same static array is returned on every call.
        return FLAVORS;
    }

    @Override
    public final boolean isDataFlavorSupported(final DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    private static final DataFlavor FLAVORS[] = new DataFlavor[]{DataFlavor.imageFlavor};
}
