package com.xk72.charles.gui.transaction.viewers;

/**
 * Marks a viewer that shows the body as a tree of its structure rather than as text.
 */
public interface StructuredViewer extends TransactionViewer {
}
