/*
 * Supplies raw image bytes to the clipboard or drag-and-drop as a single AWT image flavor, and
 * decodes the bytes only when the data is requested.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.lib.ImageLoadObserver;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class ImageTransferable implements Transferable
{
	private final byte[] imageData;

	public ImageTransferable(byte[] imageData)
	{
		this.imageData = imageData;
	}

	public final Object getTransferData(DataFlavor flavor)
	{
		Image image = Toolkit.getDefaultToolkit().createImage(imageData);
		ImageLoadObserver observer = new ImageLoadObserver();
		// prepareImage returns false while loading is still under way; the code then waits on the
		// observer for up to ten seconds unless it already reports finished, and returns the image
		// whether or not loading completed.
		if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, observer))
		{
			synchronized (observer)
			{
				if (!observer.getFinished())
				{
					try
					{
						observer.wait(10000);
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
		}
		return image;
	}

	public final DataFlavor[] getTransferDataFlavors()
	{
		DataFlavor[] flavors = new DataFlavor[1];
		flavors[0] = DataFlavor.imageFlavor;
		return flavors;
	}

	public final boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.equals(DataFlavor.imageFlavor);
	}

}
