package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * Delivers a DecodeTask's result, together with its transaction, to the viewer's showResult.
 */
final class ShowResultTask implements Runnable {
	private DecodeTask loader;

	private ViewResult result;

	ShowResultTask(DecodeTask loader, ViewResult result) {
		super();
		this.loader = loader;
		this.result = result;
	}

	@Override
	public final void run() {
		this.loader.viewer.showResult(this.loader.transaction, this.result);
		// Viewers that swap their own panel's content need a new layout pass to show it.
		this.loader.viewer.getComponent().revalidate();
	}

}
