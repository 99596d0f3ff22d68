/*
 * Lets menus and actions fetch the current transaction on demand, and it may be null.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

public interface TransactionHolder
{
	Transaction getTransaction();
}
