/*
 * Wraps an optional Transferable captured from another handler and adds a list of transactions
 * under the navigator's own transaction flavor. The transaction flavor is always reported as
 * supported and is listed first. Every other flavor is answered by the wrapped contents, or
 * refused when there are none. NavigatorTransferHandler builds it in createTransferable and reads
 * the list back in exportDone and importData.
 */
package com.xk72.charles.gui.navigator;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

final class CompositeTransferable implements Transferable {

	// == Instance Variables ==
	
	private Transferable contents;
	/**
	 * This list is handed out as is for the transaction flavor; it may be empty.
	 */
	private List transactions;

	// == Constructors ==
	
	CompositeTransferable(NavigatorTransferHandler handler, Transferable contents, List transactions) {
	  this.contents = contents;
	  this.transactions = transactions;
  }

	// == Instance Methods ==
	
	/* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  @Override
  public final boolean isDataFlavorSupported(DataFlavor flavor) {
  	if (NavigatorTransferHandler.transactionFlavor.equals(flavor)) {
  		return true;
  	}
  	
  	if (contents == null) {
  		return false;
  	}
  	
    return contents.isDataFlavorSupported(flavor);
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  @Override
  public final DataFlavor[] getTransferDataFlavors() {
  	DataFlavor[] result = (contents == null) ? null : contents.getTransferDataFlavors();
  	// Example: contents offering two flavors yield a three-element array with the transaction
  	// flavor at index 0 and the two copied behind it, while null or empty contents yield only the
  	// transaction flavor.
  	if ((result == null) || (result.length == 0)) {
  		result = new DataFlavor[] { NavigatorTransferHandler.transactionFlavor };
  	}
  	else {
  		DataFlavor[] oldResult = result;
  		result = new DataFlavor[oldResult.length + 1];
  		result[0] = NavigatorTransferHandler.transactionFlavor;
  		System.arraycopy(oldResult, 0, result, 1, oldResult.length);
  	}
  	return result;
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  @Override
  public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
  	if (NavigatorTransferHandler.transactionFlavor.equals(flavor)) {
  		return transactions;
  	}
  	if (contents != null) {
  		return contents.getTransferData(flavor);
  	}
  	// Reached only for a flavor other than the transaction flavor when there are no wrapped
  	// contents.
  	throw new UnsupportedFlavorException(flavor);
  }

}
