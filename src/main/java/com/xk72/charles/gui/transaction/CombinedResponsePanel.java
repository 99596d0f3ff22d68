/*
 * Pairs the response summary and content viewer lists with a fixed "Response" title for the shared
 * combined view panel, and fixes the header value at 2.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public final class CombinedResponsePanel extends CombinedViewPanel {

	public CombinedResponsePanel(List<TransactionViewer> responseSummaryViewers, List<TransactionViewer> responseContentViewers, boolean default_) {
		// The superclass flag is always false here, whatever default_ holds.
		super("Response", responseSummaryViewers, responseContentViewers, false);
	}

	public CombinedResponsePanel(List<TransactionViewer> responseSummaryViewers, List<TransactionViewer> responseContentViewers, TransactionViewer defaultViewer, boolean default_) {
		// This form also hands over a default viewer and always passes true.
		super("Response", responseSummaryViewers, responseContentViewers, defaultViewer, true);
	}

	@Override
	protected final int getHeader() {
		return 2;
	}
}
