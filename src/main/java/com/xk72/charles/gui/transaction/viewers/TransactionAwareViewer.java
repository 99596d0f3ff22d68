/*
 * Viewer that is given a transaction to show and later cleared of it.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;

public interface TransactionAwareViewer extends TransactionViewer {
	void populate(final Transaction tx);
	void clearTransaction(final Transaction tx);
}
