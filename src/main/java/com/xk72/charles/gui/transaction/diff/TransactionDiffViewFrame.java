/*
 * Frame that shows two transactions compared, in tabs for an overview, the request and the
 * response. setModel receives the pair, clones the first, attaches the second to the clone under a
 * property and shows the clone as its only node. The DiffViewerTabs controller works over the same
 * tabbed pane. The View menu switches between tabs with the menu shortcut plus 1, 2 or 3.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.gui.transaction.diff.viewers.DiffGeneralPanel;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.gui.transaction.general.TransactionOverviewPanel;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class TransactionDiffViewFrame extends AbstractTabbedModelViewFrame {
	/**
	 * Key under which setModel stores the second transaction on the clone.
	 */
	private static String DIFF_PROPERTY = "Transaction.Diff";
	TransactionViewPanel controller;

	private final AbstractAction requestAction = new AbstractAction("Request") {
		public void actionPerformed(ActionEvent e) {
			// Selects the tab that holds the controller's current left panel; the response action
			// does the same with the right panel.
			tabbedPane.setSelectedComponent(controller.getCurrentLeftPanel().getComponent());
		}
	};
	private final AbstractAction responseAction = new AbstractAction("Response") {
		public void actionPerformed(ActionEvent e) {
			tabbedPane.setSelectedComponent(controller.getCurrentRightPanel().getComponent());
		}
	};

	public TransactionDiffViewFrame(NodeSelectionListener listener) {
		super(listener);
		// The overview tab is added before the controller is created around the same tabbed pane.
		overviewPanel = new DiffGeneralPanel(new TransactionOverviewPanel(), new TransactionOverviewPanel());
		tabbedPane.add(overviewPanel.getComponent(), overviewPanel.getTitle());
		controller = new DiffViewerTabs(this, tabbedPane);
	}

	@Override
	public final boolean accepts(Object obj) {
		return obj instanceof Transaction;
	}

	/**
	 * Mode 1 forces headers and body to be combined; any other mode follows the user-interface
	 * configuration setting.
	 */
	private void selectViewMode(int mode) {
		switch (mode) {
			case 1:
				controller.setCombineHeadersAndBody(true);
				break;
			default:
				controller.setCombineHeadersAndBody(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody());
				break;
		}
	}

	@Override
	public final void refresh() {
		super.refresh();
		// Highlights are cleared after the superclass refresh has run.
		controller.clearHighlights();
	}

	@Override
	public final boolean isReady() {
		// Refreshes only when the superclass reports ready, so a frame that is not ready keeps its
		// current content.
		if (!super.isReady()) {
			return false;
		}
		refresh();
		return true;
	}

	@Override
	protected final void setModel(Object param) {
		// param must be an array of at least two nodes, both Transactions, or the casts and
		// indexing throw.
		ModelNode[] nodes = (ModelNode[]) param;
		Transaction transaction1 = (Transaction) nodes[0];
		Transaction transaction2 = (Transaction) nodes[1];

		Transaction transaction = (Transaction) transaction1.clone();

		transaction.putProperty(DIFF_PROPERTY, transaction2);

		setNodes(new ModelNode[]{transaction});
	}

	@Override
	protected final void populateMenu(ViewMenu menu) {
		JMenuItem item;

		item = menu.add(overviewAction);
		// getMenuShortcutKeyMask gives the platform's menu modifier, Command on macOS and Control
		// elsewhere.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		item = menu.add(requestAction);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		item = menu.add(responseAction);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
}
