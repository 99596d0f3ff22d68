/*
 * Panel that lists breakpoint hits waiting for the user and shows an editor for the selected one.
 * A navigator tree on the left of a split pane is backed by BreakpointsTreeModel. Selecting a hit
 * sends it through showBreakpointView to one of three view panels, which is placed in the right
 * panel. The frame listens to each hit it adds and removes the hit when the hit fires a change.
 * Once no hits remain, the frame closes itself.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.navigator.AbstractTreeNavigator;
import com.xk72.charles.gui.session.cache.NodeSelectionListener;
import com.xk72.charles.gui.transaction.frames.TransactionFrameBase;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BreakpointsFrame extends SavableJPanel implements NodeSelectionListener, ChangeListener
{
	public BreakpointsFrame()
	{
		super("Breakpoints");
		initialize();
	}

	private void initialize()
	{
		requestBreakpointViewPanel = new BreakpointsSingleEditFrame(this);
		responseBreakpointViewPanel = new BreakpointsEditFrame(this);
		transactionViewFrame = new TransactionViewFrame(this);

		// The split pane is created before the tree and the right panel so both can be added to it
		// in left-to-right order.
		splitPane = new MemoryJSplitPane(JSplitPane.HORIZONTAL_SPLIT, DIVIDER_LOCATION_KEY, 250);
		add(splitPane, BorderLayout.CENTER);

		builder = new BreakpointsTreeModel();

		sequenceNav = new BreakpointsNavigator(builder);
		// Selection changes in the tree go to a SelectionChangeListener that holds this frame.
		sequenceNav.addChangeListener(new SelectionChangeListener(this));

		JScrollPane scrollPane;
		scrollPane = new JScrollPane(sequenceNav.getComponent());
		splitPane.add(scrollPane);

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		splitPane.add(rightPanel);

		splitPane.validate();
	}

	public Component getInitialFocusComponent()
	{
		return null;
	}

	protected void saveToFile(File file)
	{
		throw new UnsupportedOperationException("BreakpointsFrame does not support saving");
	}

	public boolean select(ModelNode node)
	{
		throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
	}

	public void select(ModelNodeHit hit)
	{
		throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
	}

	public synchronized void addBreakpoint(final BreakpointHit vd)
	{
		builder.add(vd);
		vd.addChangeListener(this);
		// Only the first hit is selected automatically, so a hit that arrives while another is
		// being edited does not take the selection away.
		if (builder.size() == 1)
		{
			sequenceNav.selectItems(new BreakpointHit[] { vd });
		}
	}

	public synchronized void removeBreakpoint(final BreakpointHit vd)
	{
		builder.remove(vd);
		vd.removeChangeListener(this);
		// When the last hit is removed the frame closes itself. A veto of the close is swallowed,
		// and the frame then stays open.
		if (builder.isEmpty())
		{
			try
			{
				setClosed(true);
			}
			catch (PropertyVetoException e)
			{
			}
		}
	}

	/**
	 * Any change fired by a hit is treated as the hit being finished, so the hit is removed from
	 * the tree.
	 */
	public void stateChanged(final ChangeEvent event) {
		removeBreakpoint((BreakpointHit) event.getSource());
	}

	void showBreakpointView(final BreakpointHit vd) {
		// Transaction view is checked first, so such a hit uses the transaction frame whatever its
		// kind. Otherwise kind 1 goes to the request editor and every other kind goes to the
		// response editor.
		if (vd.isTransactionView()) {
			transactionViewFrame.setContent(vd.getTransaction());
			setCurrentViewPanel(transactionViewFrame);
		} else if (vd.getKind() == 1) {
			// direction 1 is the request side
			requestBreakpointViewPanel.setContent(vd);
			setCurrentViewPanel(requestBreakpointViewPanel);
		} else {
			responseBreakpointViewPanel.setContent(vd);
			setCurrentViewPanel(responseBreakpointViewPanel);
		}
	}

	/**
	 * clear and resetPanels run the same steps. Dropping the current panel reference means the
	 * next setCurrentViewPanel swaps the right panel unconditionally.
	 */
	public void clear()
	{
		rightPanel.removeAll();
		rightPanel.validate();
		rightPanel.repaint();
		requestBreakpointViewPanel.refresh();
		responseBreakpointViewPanel.refresh();
		currentViewPanel = null;
	}

	private void resetPanels()
	{
		rightPanel.removeAll();
		rightPanel.validate();
		rightPanel.repaint();
		requestBreakpointViewPanel.refresh();
		responseBreakpointViewPanel.refresh();
		currentViewPanel = null;
	}

	public TransactionFrameBase getCurrentViewPanel()
	{
		return currentViewPanel;
	}

	/**
	 * The reference always moves to the new panel, but the visible component is swapped only when
	 * the old panel is absent or ready, so a panel that is not ready stays on screen.
	 */
	public void setCurrentViewPanel(final TransactionFrameBase currentViewPanel)
	{
		final TransactionFrameBase oldViewPanel = this.currentViewPanel;
		// Passing the panel that is already current does nothing, not even a repaint.
		if (oldViewPanel != currentViewPanel)
		{
			this.currentViewPanel = currentViewPanel;

			if (oldViewPanel == null || oldViewPanel.isReady())
			{
				rightPanel.removeAll();
				rightPanel.add(currentViewPanel.getComponent(), BorderLayout.CENTER);
				rightPanel.validate();
				rightPanel.repaint();
			}
		}
	}

	static void showHitPanel(BreakpointsFrame frame, BreakpointHit vd)
	{
		frame.showBreakpointView(vd);
	}

	BreakpointsBaseFrame requestBreakpointViewPanel;
	BreakpointsBaseFrame responseBreakpointViewPanel;
	TransactionViewFrame transactionViewFrame;
	/**
	 * Null until a hit is shown, and null again after clear or resetPanels.
	 */
	private TransactionFrameBase currentViewPanel;

	private JSplitPane splitPane;
	private JPanel rightPanel;
	AbstractTreeNavigator<BreakpointHit> sequenceNav;
	BreakpointsTreeModel builder;

	private static final String DIVIDER_LOCATION_KEY = "BreakpointsFrame.DIVIDER_LOCATON";
}
