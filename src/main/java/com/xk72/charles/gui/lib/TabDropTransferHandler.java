package com.xk72.charles.gui.lib;

import javax.swing.TransferHandler;

/**
 * Gives the tab strip a drop target, so a drag over a tab can select it (TabDropListener); nothing
 * is ever imported.
 */
final class TabDropTransferHandler extends TransferHandler {
	private final TabbedDesktopPane desktop;

	TabDropTransferHandler(TabbedDesktopPane desktop) {
		this.desktop = desktop;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// Refusing every transfer means nothing is dropped; only hovering during a drag is used.
		return false;
	}
}
