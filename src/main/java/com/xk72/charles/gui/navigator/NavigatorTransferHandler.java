/*
 * Drag-and-drop and clipboard handler for navigator views that carries transactions between
 * sessions while still offering whatever a wrapped delegate exports. On export it captures the
 * delegate's copy in a private clipboard and pairs it with the finished transactions in the view's
 * selection as a CompositeTransferable. After a move, exportDone removes those transactions. On
 * import, each incoming transaction is cloned into this handler's session. Copy and move are both
 * offered as source actions.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class NavigatorTransferHandler extends TransferHandler {

	// == Instance Variables ==

	static final DataFlavor transactionFlavor;
	static {
		// Flavor whose representation class is Transaction; CompositeTransferable returns the list
		// of transactions under it.
		transactionFlavor = new DataFlavor(Transaction.class, "Transaction");
	}
	
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.navigator.NavigatorTransferHandler");

	private final TransferHandler delegate;
	private final Session session;

	// == Constructors ==
	
	public NavigatorTransferHandler(TransferHandler delegate, Session session) {
		this.delegate = delegate;
		this.session = session;
	}

	// == Instance Methods ==

	/* (non-Javadoc)
   * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
   */
  @Override
  public boolean canImport(TransferSupport support) {
  	if (support.isDataFlavorSupported(transactionFlavor)) {
  		return true;
  	}
  	
  	// Falls back to the delegate only when the transaction flavor is absent; with a null delegate,
  	// only transaction data is accepted.
  	if ((delegate != null) && delegate.canImport(support)) {
  		return true;
  	}
  	
  	return false;
  }

	/* (non-Javadoc)
   * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
   */
  @Override
  protected Transferable createTransferable(JComponent c) {
  	Transferable contents = null;
  	if ((delegate != null) && ((delegate.getSourceActions(c) & TransferHandler.COPY) != 0)) {
	  	// A throwaway clipboard captures what the delegate would copy without touching the system
	  	// clipboard; contents stay null when the delegate cannot copy.
	  	Clipboard clipboard = new Clipboard("dummy");
			delegate.exportToClipboard(c, clipboard, TransferHandler.COPY);
			contents = clipboard.getContents(null);
  	}
  	
  	List transactions = getSelectedTransactions(c);
  	
	  return new CompositeTransferable(this, contents, transactions);
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
   */
  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {
  	// Only a move removes the originals and a copy leaves them. A failed read is logged, and every
  	// transaction then stays in place.
  	if (action == TransferHandler.MOVE) {
	  	try {
	  		List transactions = (List) data.getTransferData(transactionFlavor);
	  		Iterator i = transactions.iterator();
	  		while (i.hasNext()) {
	  			Transaction next = (Transaction) i.next();
	  			// Each exported transaction is removed from its model; importData added clones
	  			// rather than these objects.
	  			next.remove();
	  		}
	  	} 
	  	catch (UnsupportedFlavorException ufe) {
	  		logger.log(Level.WARNING, "Error exporting transaction data", ufe);
	  	} 
	  	catch (IOException ioe) {
	  		logger.log(Level.WARNING, "Error exporting transaction data", ioe);
	  	}
  	}
  }
  
  private List<Transaction> getSelectedTransactions(JComponent c) {
  	// A component not linked to a NavigatorView, or a view with no selection, exports an empty
  	// list.
  	NavigatorView<?> view = NavigatorView.fromComponent(c);
  	if (view == null) {
  		return Collections.emptyList();
  	}
  	
	  ModelNode[] nodes = (ModelNode[]) view.getSelectedNodes();
	  if (nodes == null) {
	  	return Collections.emptyList();
	  }
		TransactionCollection transactions = new TransactionCollection();
	  // The selected nodes are gathered into a TransactionCollection, and its transaction list is
	  // then filtered in place.
	  transactions.addNodes(nodes);
	  List list = transactions.getTransactions();
	  Iterator i = list.iterator();
	  while (i.hasNext()) {
	  	Transaction next = (Transaction) i.next();
			// Unfinished transactions are dropped through the iterator, so the list is edited
			// while it is walked; for example, three selected transactions with one still in
			// progress export two.
			if (!isFinished(next)) {
	  		i.remove();
	  	}
	  }
	  return list;
  }

	/* (non-Javadoc)
   * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
   */
  @Override
  public int getSourceActions(JComponent c) {
  	return COPY_OR_MOVE;
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
   */
  @Override
  public boolean importData(TransferSupport support) {
  	try {
	  	if (support.isDataFlavorSupported(transactionFlavor)) {
	  		List transactions = (List) support.getTransferable().getTransferData(transactionFlavor);
	  		for (Iterator i = transactions.iterator(); i.hasNext();) {
	  			// Each incoming transaction is cloned before being added, so the session receives
	  			// its own Transaction object instead of the source's.
	  			Transaction next = (Transaction) ((Transaction) i.next()).clone();
	  			session.addTransaction(next);
	  		}
	  		return true;
	  	}
  	} 
  	catch (UnsupportedFlavorException ufe) {
  		logger.log(Level.WARNING, "Error importing transaction data", ufe);
  		return false;
  	} 
  	catch (IOException ioe) {
  		logger.log(Level.WARNING, "Error importing transaction data", ioe);
  		return false;
  	}
  	
  	// Data without the transaction flavor is refused here, even when canImport accepted it through
  	// the delegate.
  	return false;
  }

	private static boolean isFinished(Transaction t) {
		// COMPLETE, EXCEPTION and BLOCKED count as finished; every other status counts as in
		// progress and is not exported.
		switch (t.getStatus()) {
			case COMPLETE:
			case EXCEPTION:
			case BLOCKED: {
				return true;
			}
			default: {
				return false;
			}
		}
	}
}
