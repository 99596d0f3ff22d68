/*
 * Invoked through SwingUtilities.invokeLater by DelayedLoadTask to put up the viewer's loading
 * indicator.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

final class LoadingIndicatorTask implements Runnable {
	private DelayedLoadTask task;

	LoadingIndicatorTask(DelayedLoadTask shelf) {
		super();
		this.task = shelf;
	}

	@Override
	public final void run() {
		this.task.viewer.showLoading();
	}

}
