package com.xk72.charles.gui.transaction;

/**
 * Thrown when the shown viewer refuses to let go of its transaction, for example an editor with
 * changes that cannot be applied, so the selection change must be undone.
 */
public class ViewChangeFailedException extends RuntimeException {

	/**
	 * Carries no message or cause; the throw alone signals the refusal.
	 */
	public ViewChangeFailedException() {
		super();
	}
}
